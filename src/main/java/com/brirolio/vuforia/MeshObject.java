package com.brirolio.vuforia;

import java.nio.Buffer;

/**
 * Mesh handed to the renderer: flat buffers by type, plus vertex and index counts.
 */
public abstract class MeshObject
{
    public enum BUFFER_TYPE
    {
        BUFFER_TYPE_VERTEX, BUFFER_TYPE_TEXTURE_COORD, BUFFER_TYPE_NORMALS, BUFFER_TYPE_INDICES
    }

    public abstract Buffer getBuffer(BUFFER_TYPE bufferType);

    // Indices buffer, null when the mesh is drawn straight from the vertex arrays
    public Buffer getIndices()
    {
        return getBuffer(BUFFER_TYPE.BUFFER_TYPE_INDICES);
    }

    public abstract int getNumObjectIndex();

    public abstract int getNumObjectVertex();
}
