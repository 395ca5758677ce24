/*
 * Stores a rectangle in game units as its four edges, and converts game units to frame pixels
 * through one static scale that every rectangle shares.
 */
package com.brirolio.gamelib;

/**
 * Rectangle in game units (the game's own width x height, e.g. 1600 x 900). adapt() turns game
 * units into pixels of the run frame; the scale is set by Game.setrunview.
 */
public class GameRect
{
    static float scale = 1f;        // pixels par unité de jeu

    public int left;
    public int top;
    public int right;
    public int bottom;

    public GameRect(int left, int top, int width, int height)
    {
        this.left = left;
        this.top = top;
        this.right = left + width;
        this.bottom = top + height;
    }

    // largeur
    public int l()
    {
        return right - left;
    }

    // hauteur
    public int h()
    {
        return bottom - top;
    }

    // unités de jeu -> pixels du cadre de jeu
    public static int adapt(int v)
    {
        // Rounds to the nearest pixel: with scale 0.5, a value of 41 units gives 20.5, which
        // rounds to 21.
        return Math.round(v * scale);
    }
}
