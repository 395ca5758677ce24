/*
 * A plain record of one material group of a mesh. It is filled while a model file is read, and
 * read back through the mesh's per-group getters and name lookup.
 */
package com.brirolio.vuforia;

/**
 * One material group of a model: texture index, vertex range and, for named groups, bounds.
 */
public class _3DTarget
{
    public String name;         // nom donne par une ligne "ta", null sinon
    public int numtext;         // indice de la texture
    public int firstface;       // premier vertex du groupe
    public int nbreface;        // nombre de vertex du groupe
    public float[] centre;      // centre moyen
    public float[] rayon;       // ecart max par axe
    public float[] normal;      // normale moyenne
    /**
     * Starts false by Java default; the name lookup finds a group only once this is true, as
     * objreading shows by setting it by hand.
     */
    public boolean visible;     // groupe reconnaissable
}
