package com.brirolio.misclib;

/**
 * A rectangle in pixels: x, y, width and height. x = -1 or y = -1 centres the view on that axis,
 * y = -2 puts it at the bottom of its parent.
 */
public class MiscRect
{
    public static final int CENTER = -1;
    public static final int BOTTOM = -2;

    public int x;
    public int y;
    public int w;
    public int h;

    public MiscRect(int x, int y, int w, int h)
    {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }
}
