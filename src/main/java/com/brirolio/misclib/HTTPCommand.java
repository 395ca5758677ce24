/*
 * Result record handed to the completion callback of each HTTPManager request; free is only a flag
 * that set_free sets.
 */
package com.brirolio.misclib;

/**
 * One HTTP request of HTTPManager: its URL (as sent), the file of the reply and the HTTP
 * response code (-1 when no answer came). set_free releases it once the caller is done.
 */
public class HTTPCommand
{
    public String url;
    public String outfile;
    public int code;
    public boolean free = false;

    public HTTPCommand(String url, String outfile, int code)
    {
        this.url = url;
        this.outfile = outfile;
        this.code = code;
    }

    public void set_free()
    {
        free = true;
    }
}
