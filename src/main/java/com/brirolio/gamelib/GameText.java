/*
 * Plain holder for a Display's text style, defaulting to a transparent background, font size 40
 * and white text.
 */
package com.brirolio.gamelib;

import android.graphics.Color;

/**
 * Text style of a Display: background colour (0 = invisible), font size in game units, text colour.
 */
public class GameText
{
    public int backcolor = Color.TRANSPARENT;
    public int fontsize = 40;
    public int color = Color.WHITE;

    public GameText()
    {
    }
}
