/*
 * Reads a Wavefront OBJ-style text file into flat triangle buffers and splits the triangles into
 * material groups. The constructor reads the file twice. The first pass only counts position,
 * texture, normal and triangle lines to size the arrays. The second fills per-index tables and
 * expands every face into triangles by copying the referenced values, so no index buffer is
 * produced. Each "usemtl" line closes the current group through setIndices and opens a new
 * _3DTarget, a "ta" line names it, and named groups get a centre, per-axis extent and mean normal.
 */
package com.brirolio.vuforia;

import com.brirolio.misclib.Misc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Vector;

public class _3DObject extends MeshObject
{
	/**
	 * Direct buffers built by setVerts, setTexCoords and setNorms; each stays null until its
	 * setter runs, and getBuffer returns it as is.
	 */
	private Buffer mVertBuff;
	private Buffer mTexCoordBuff;
	private Buffer mNormBuff;
	
	/**
	 * Groups in the order their "usemtl" lines appear; the list is created with the first group,
	 * so it stays null for a file without any "usemtl" line, which getNbreObject reports as 0.
	 */
	private ArrayList<_3DTarget> indicesNumber = null;
	/**
	 * Count of expanded vertices, three per triangle, set by setVerts.
	 */
	private int verticesNumber = 0;
	String position = null;
	
	public _3DObject(File fichier, Vector<Texture> textures)
	{
		String mLine;
	    int mNbrev = 0;	
	    int mNbret = 0;	
	    int mNbren = 0;
	    int mNbref = 0;
	 
	    long mTimeDeb=System.currentTimeMillis();       
        Misc.debug("Begin "+System.currentTimeMillis(), true);
        
        BufferedReader reader = null;
        try
        {
    	    // First pass: only line prefixes are checked, so the sizes are known before any value
    	    // is parsed.
    	    reader = new BufferedReader(new InputStreamReader(new FileInputStream(fichier)));
	        while((mLine =reader.readLine()) != null) 
	        {
	        	if (mLine.startsWith("v "))
	        		mNbrev++;
	        	else if (mLine.startsWith("vt "))
	        		mNbret++;	
	        	else if (mLine.startsWith("vn "))
	        		mNbren++;
	        	else if (mLine.startsWith("f ")) 
	        	{
	            	String[] mSplit = mLine.replaceAll("  ", " ").split(" ");
	        		// A face line with k vertices splits into k+1 tokens and yields k-2 triangles,
	        		// e.g. "f 1 2 3 4" gives 5 tokens and 2 triangles. Double spaces are collapsed as
	        		// in the reading pass below.
	        		mNbref += (mSplit.length-3);
	        	}
	        }
        }
        catch (IOException e) 
        {
        	
        }
        finally 
        {
        	if (reader != null) 
        	{
        		try 
        		{
        			reader.close();
        		} catch (IOException e)
        		{
        		
        		}
        	}
        }
        Misc.debug("End counting "+ (System.currentTimeMillis()-mTimeDeb), true);
      
        Float[] mVertBuffer = null;
        Float[] mTexBuffer = null;
        Float[] mNorBuffer = null;
        // Expanded arrays hold one entry per triangle corner: 9 floats of position and of normal
        // and 6 of texture per triangle, e.g. "f 1 2 3 4" gives 2 triangles and so 18, 12 and 18
        // slots. These are boxed Floats, so entries never written stay null.
        Float[] mNewVertBuffer = new Float[9 * mNbref];
        Float[] mNewTexBuffer = new Float[6 * mNbref];
        Float[] mNewNorBuffer = new Float[9 * mNbref];
        
        // Per-index tables in file order; a face token n reads entries 3n-3 to 3n-1, since OBJ
        // indices start at 1.
        mVertBuffer = new Float[3*mNbrev];
        mTexBuffer = new Float[2*mNbret];
        mNorBuffer = new Float[3*mNbren];
        boolean mTexaff = false;
        boolean mNoraff = false;
        // Texture and normal buffers are built only when the file has at least one "vt" or "vn"
        // line.
        if (mNbret > 0)
        	mTexaff = true;
        if (mNbren > 0)
        	mNoraff = true;
 
       
        reader = null;
        int mDelimVer = 0;	
        int mDelimTex = 0;	
        int mDelimNor = 0;	
        int mDelimFac = 0;	
        int mDelimNewTex = 0;
        int mDelimNewNor = 0;
        _3DTarget mObject = null;
        // Only used to log the time at which the first face line is reached.
        Boolean isFirstLoop = true;
        try
        {
    	    reader = new BufferedReader(new InputStreamReader(new FileInputStream(fichier)));

	        while ((mLine = reader.readLine()) != null)
	        {
	        	String mTampon = mLine.replaceAll("  ", " ");
	        	String[] mSplit = mTampon.split(" ");
		    	switch (mSplit[0]) 
		    	{
		    		// Names the group opened by the last "usemtl"; a "ta" line before any "usemtl"
		    		// is ignored.
		    		case "ta":
		    			if (mObject != null)
		    				mObject.name = mSplit[1];
		    			break;
		    		case "usemtl":
		    			// Closes the previous group at the current end of the expanded data;
		    			// setIndices does nothing when mObject is still null.
		    			setIndices(mObject, mDelimFac, mNewVertBuffer, mNewNorBuffer);
		    	        mObject = new _3DTarget();
		    			// The material name picks the first texture with an equal name; with no
		    			// match numtext keeps the value _3DTarget gives it.
		    			for (int i = 0; i < textures.size(); i++)
		    			{
		    				if (mSplit[1].compareTo(textures.get(i).name)==0)
		    				{
		    					mObject.numtext = i;
		    					break;
		    				}
		    			}
		    			// firstface counts expanded vertices, not triangles: after two triangles
		    			// mDelimFac is 18, so the group starts at vertex 6.
		    			mObject.firstface = mDelimFac / 3;
		    			break;
		    		case "v":
		    			// Values are parsed with Float.valueOf, and the NumberFormatException of a
		    			// malformed number is not caught here, since only IOException is.
		    			mVertBuffer[mDelimVer++] = Float.valueOf(mSplit[1]);
		    			mVertBuffer[mDelimVer++] = Float.valueOf(mSplit[2]);
		    			mVertBuffer[mDelimVer++] = Float.valueOf(mSplit[3]);
		    			break;
		    		case "vt":
		    			mTexBuffer[mDelimTex++] = Float.valueOf(mSplit[1]);
		    			mTexBuffer[mDelimTex++] = Float.valueOf(mSplit[2]);
		    			break;
		    		case "vn":
		    			mNorBuffer[mDelimNor++] = Float.valueOf(mSplit[1]);
		    			mNorBuffer[mDelimNor++] = Float.valueOf(mSplit[2]);
		    			mNorBuffer[mDelimNor++] = Float.valueOf(mSplit[3]);
		    			break;
		    		// Faces before any "usemtl" are still expanded into the buffers but belong to
		    		// no group.
		    		case "f":
		            	if (isFirstLoop == true)
		            	{
		            		isFirstLoop = false;
		            		Misc.debug("Begin faces "+ (System.currentTimeMillis()-mTimeDeb), true);
		            	}
		                // Each token is "v", "v/vt", "v//vn" or "v/vt/vn"; an empty or missing
		                // texture or normal part just skips that copy, so the texture and normal
		                // arrays can fill less far than the position array.
		                for (int i = 1; i < mSplit.length; i++) 
		                {
		                	// beyond the third vertex, the first and the previous vertices are emitted first to form an extra triangle
		                	if (i > 3)
		                	{                                                                                               
		                		// For i = 4, tokens 1 and 3 come first, so "f 1 2 3 4" becomes
		                		// triangles 1-2-3 and 1-3-4, and "f 1 2 3 4 5" adds 1-4-5.
		                		String[] sp = mSplit[1].split("/");
		                		// Vertex n maps to offsets 3n-3 to 3n-1, e.g. index 2 reads
		                		// entries 3, 4 and 5.
		                		mNewVertBuffer[mDelimFac++] = mVertBuffer[3 * (Integer.valueOf(sp[0])) - 3];
		                		mNewVertBuffer[mDelimFac++] = mVertBuffer[3 * (Integer.valueOf(sp[0])) - 2];
		                		mNewVertBuffer[mDelimFac++] = mVertBuffer[3 * (Integer.valueOf(sp[0])) - 1];
		                		if (sp.length>1) 
			                		if (!sp[1].isEmpty())
			                		{
				                        // Texture index t reads entries 2t-2 and 2t-1.
				                        mNewTexBuffer[mDelimNewTex++]  = mTexBuffer[2 * (Integer.valueOf(sp[1]) ) - 2];
				                        mNewTexBuffer[mDelimNewTex++]  = mTexBuffer[2 * (Integer.valueOf(sp[1])) - 1];
			                		}
		                		if (sp.length>2) 
				                	if (!sp[2].isEmpty())
				                	{
		                		        mNewNorBuffer[mDelimNewNor++]  = mNorBuffer[3 * (Integer.valueOf(sp[2])) - 3];
		                		        mNewNorBuffer[mDelimNewNor++]  = mNorBuffer[3 * (Integer.valueOf(sp[2])) - 2];
		                		        mNewNorBuffer[mDelimNewNor++]  = mNorBuffer[3 * (Integer.valueOf(sp[2])) - 1];
				                	}
		                		// The previous token is placed before the current one, which is
		                		// appended below to close the fan triangle.
		                		String[] st = mSplit[i-1].split("/");
		                        mNewVertBuffer[mDelimFac++] = mVertBuffer[3 * (Integer.valueOf(st[0])) - 3];
		                        mNewVertBuffer[mDelimFac++] = mVertBuffer[3 * (Integer.valueOf(st[0])) - 2];
		                        mNewVertBuffer[mDelimFac++] = mVertBuffer[3 * (Integer.valueOf(st[0])) - 1];
		                		if (st.length>1)
			                		if (!st[1].isEmpty())
			                		{
				                        mNewTexBuffer[mDelimNewTex++]  = mTexBuffer[2 * (Integer.valueOf(st[1])) - 2];
				                        mNewTexBuffer[mDelimNewTex++]  = mTexBuffer[2 * (Integer.valueOf(st[1])) - 1];
			                		}
		                		if (st.length>2)
		                			if (!st[2].isEmpty())
		                			{
			                            mNewNorBuffer[mDelimNewNor++]  = mNorBuffer[3 * (Integer.valueOf(st[2])) - 3];
			                            mNewNorBuffer[mDelimNewNor++]  = mNorBuffer[3 * (Integer.valueOf(st[2])) - 2];
			                            mNewNorBuffer[mDelimNewNor++]  = mNorBuffer[3 * (Integer.valueOf(st[2])) - 1];
		                			}
		                	}
		            		// The current token is emitted on every step; for the first three
		            		// tokens this alone builds the first triangle.
		            		String[] sp = mSplit[i].split("/");
		                    mNewVertBuffer[mDelimFac++] = mVertBuffer[3 * (Integer.valueOf(sp[0])) - 3];
		                    mNewVertBuffer[mDelimFac++] = mVertBuffer[3 * (Integer.valueOf(sp[0])) - 2];
		                    mNewVertBuffer[mDelimFac++] = mVertBuffer[3 * (Integer.valueOf(sp[0])) - 1];
		                	if (sp.length>1)
			                	if (!sp[1].isEmpty())
			                	{
				                    mNewTexBuffer[mDelimNewTex++]  = mTexBuffer[2 * (Integer.valueOf(sp[1])) - 2];
				                    mNewTexBuffer[mDelimNewTex++]  = mTexBuffer[2 * (Integer.valueOf(sp[1])) - 1];
			                	}
		                	if (sp.length>2)
		                		if (!sp[2].isEmpty())
		                		{
			                        mNewNorBuffer[mDelimNewNor++]  = mNorBuffer[3 * (Integer.valueOf(sp[2])) - 3];
			                        mNewNorBuffer[mDelimNewNor++]  = mNorBuffer[3 * (Integer.valueOf(sp[2])) - 2];
			                        mNewNorBuffer[mDelimNewNor++]  = mNorBuffer[3 * (Integer.valueOf(sp[2])) - 1];
		                		}
		                }
		                break;
		            default:
		            	break;
		    	}
	        }	        
        }   
        catch (IOException e) 
        {
        	
        }
        finally 
        {
        	if (reader != null) 
        	{
        		try 
        		{
        			reader.close();
        		} catch (IOException e)
        		{
        		
        		}
        	}
        }
        	


        Misc.debug("End reading "+(System.currentTimeMillis()-mTimeDeb), true);
	    // Closes the last group, whose extent runs to the end of the expanded data.
	    setIndices(mObject, mDelimFac, mNewVertBuffer, mNewNorBuffer);
        // setVerts gets the whole array, so verticesNumber is three times the triangle count from
        // the first pass.
        setVerts(mNewVertBuffer);
        
        if (mTexaff)	       
	        setTexCoords(mNewTexBuffer);
        
        if (mNoraff)
	        setNorms(mNewNorBuffer);
        
        Misc.debug("End "+(System.currentTimeMillis()-mTimeDeb), true);
	}
		
	
		/**
		 * Packs the positions into a direct buffer of 4 bytes per float; rewind puts the position
		 * back to 0 after the writes so reads start at the first value.
		 */
		private void setVerts(Float[] mVerts)
	    {
	        if (mVerts == null)
	        {
	            return;
	        }
	        
	        // Setup vertices
	        ByteBuffer bb = ByteBuffer.allocateDirect(mVerts.length * 4);
	        bb.order(ByteOrder.LITTLE_ENDIAN);
	        for (float fValue : mVerts)
	        	bb.putFloat(fValue);
	        bb.rewind();
	        mVertBuff = bb;
	        verticesNumber = mVerts.length/3;
	    }
	    
	    /**
	     * Returns without a buffer when the first entry is still null, which happens when the
	     * first face token has no texture part even if "vt" lines exist.
	     */
	    private void setTexCoords(Float[] mTexCoords)
	    {
	        if (mTexCoords == null)
	        {
	            return;
	        }
	        
	        if (mTexCoords[0] == null)
	        {
	            return;
	        }
	        
	        // Setup texture coordinates
	        ByteBuffer bb = ByteBuffer.allocateDirect(mTexCoords.length * 4);
	        bb.order(ByteOrder.LITTLE_ENDIAN);
	        for (float fValue : mTexCoords)
	        	bb.putFloat(fValue);
	        bb.rewind();
	        mTexCoordBuff = bb;
	    }

	    /**
	     * Like setTexCoords, returns without a buffer when the first face token carried no normal
	     * index.
	     */
	    private void setNorms(Float[] mNorms)
	    {
	        if (mNorms == null)
	        {
	            return;
	        }
	        
	        if (mNorms[0] == null)
	        {
	            return;
	        }
	        
	        // Setup normals
	        ByteBuffer bb = ByteBuffer.allocateDirect(mNorms.length * 4);
	        bb.order(ByteOrder.LITTLE_ENDIAN);
	        for (float fValue : mNorms)
	        	bb.putFloat(fValue);
	        bb.rewind();
	        mNormBuff = bb;
	    }    	    
    
	    
	    /**
	     * pComptFaces is the count of floats written so far, so pComptFaces/3 is a vertex count
	     * and nbreface is the number of vertices in the group. Only named groups get centre, rayon
	     * and normal; unnamed ones are still added to the list with those left unset.
	     */
	    private void setIndices(_3DTarget object, int pComptFaces, Float[] mVerts, Float[] mNormals)
	    {        
	        if (object != null)
	        {
		    	if (indicesNumber == null)
		    		indicesNumber = new ArrayList<_3DTarget>();
		        object.nbreface = pComptFaces / 3 - object.firstface;
	
	        	if (object.name != null)
	        	{
	        		object.centre = new float[3];
	        		for (int i=0;i<3;i++)
	        			object.centre[i] = 0;
	        		// The centre is the plain mean of every emitted vertex in the group, so
	        		// corners shared by several triangles weigh more, e.g. a quad split in two
	        		// counts two of its corners twice.
	        		for (int i=0;i<object.nbreface;i++)
	        			for (int j=0;j<3;j++)
	        				object.centre[j] += mVerts[3*(object.firstface + i) + j];
	        		for (int i=0;i<3;i++)
	        			object.centre[i] /= object.nbreface;
	
	            	object.rayon = new float[3];
	        		for (int i=0;i<3;i++)
	            		object.rayon[i] = 0;
	    		    // rayon is the largest distance from the centre along each axis, a box
	    		    // half-extent: x values 0, 2 and 4 give centre 2 and rayon 2.
	    		    for (int i=0;i<object.nbreface;i++)
	    		    	for (int j=0;j<3;j++)
	    		    		object.rayon[j] = Math.max(object.rayon[j], Math.abs(mVerts [3*(object.firstface + i) + j] - object.centre[j]));
	
	        		object.normal = new float[3];
	        		for (int i=0;i<3;i++)
	        			object.normal[i] = 0;
	    			// Normals are read at the same per-vertex offsets as positions, which needs
	    			// mNormals filled in step with the positions.
	    			for (int i=0;i<object.nbreface;i++)
	    				for (int j=0;j<3;j++) 
	    					object.normal[j] += mNormals[3*(object.firstface + i) + j];
	    			for (int i=0;i<3;i++) 
	    				object.normal[i] /= object.nbreface;
	        	}
	            indicesNumber.add(object);
		    }
	        
	    }
	   

	/**
	 * Each getter reads one group by its list position, which follows the order of the "usemtl"
	 * lines.
	 */
	public int getTexObjectIndex(int i) 
	{
		return (indicesNumber.get(i).numtext);
	}

	public int getDebObjectIndex(int i) 
	{
		return (indicesNumber.get(i).firstface);
	}

	public int getNbreObjectIndex(int i) 
	{
		return (indicesNumber.get(i).nbreface);
	}
		
	public float[] getCentreObjectIndex(int i) 
	{
		return (indicesNumber.get(i).centre);
	}

	public float[] getNormalObjectIndex(int i) 
	{
		return (indicesNumber.get(i).normal);
	}

	public float[] getRayonObjectIndex(int i) 
	{
		return (indicesNumber.get(i).rayon);
	}
	public _3DTarget getTargetObjectIndex(int i) 
	{
		return (indicesNumber.get(i));
	}

	/**
	 * Returns the first group with this name that has a centre and its visible flag set, or null
	 * when none qualifies.
	 */
	public _3DTarget isVisibleObjectName(String name) 
	{
		for (int i=0; i<indicesNumber.size(); i++)
		{
			_3DTarget tmp = indicesNumber.get(i);
			if (tmp.name != null)
				if (tmp.name.compareTo(name)==0)
					if (tmp.centre != null)
						if (tmp.visible)
							return tmp;
		}
	    return null;	   	    	
	}

	public int getNbreObject() 
	{
		if (indicesNumber == null)
			return (0);
		return (indicesNumber.size());
	}

	/**
	 * Buffers never built come back as null, and so does any type without a case here, such as the
	 * indices type.
	 */
	@Override
	public Buffer getBuffer(BUFFER_TYPE bufferType)
	{
		Buffer result = null;		
	    switch (bufferType)
	    {
        	case BUFFER_TYPE_VERTEX:
            	result = mVertBuff;
            	break;
        	case BUFFER_TYPE_TEXTURE_COORD:
            	result = mTexCoordBuff;
            	break;
        	case BUFFER_TYPE_NORMALS:
            	result = mNormBuff;
            	break;
        	default:
        		break;
	    }	    
	    return result;
	}

	@Override
	public Buffer getIndices()
	{
		// No index buffer is built, so this returns null through getBuffer's default case.
		return getBuffer(BUFFER_TYPE.BUFFER_TYPE_INDICES);
	}


	/**
	 * Returns 0 to match the absence of an index buffer.
	 */
	@Override
	public int getNumObjectIndex() 
	{
		return (0);
	}


	/**
	 * Three per triangle, so 0 for a file without face lines.
	 */
	@Override
	public int getNumObjectVertex() 
	{
		return (verticesNumber);
	}
}
