/*
 * A plain record of one texture's name; its position in a texture list becomes a group's texture
 * index.
 */
package com.brirolio.vuforia;

/**
 * A texture of a model, known by its material name (matched against the usemtl lines).
 */
public class Texture
{
    public String name;
}
