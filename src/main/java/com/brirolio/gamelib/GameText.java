package com.brirolio.gamelib;

/**
 * Text style of a Display: background colour (0 = invisible), font size in game units, text colour.
 */
public class GameText
{
    public int backcolor = 0;
    public int fontsize = 40;
    public int color = 0xFFFFFFFF;

    public GameText()
    {
    }
}
