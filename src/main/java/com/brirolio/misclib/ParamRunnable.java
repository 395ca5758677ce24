package com.brirolio.misclib;

/**
 * A Runnable that carries a payload for its callback: the HTTPCommand of a request, a Parcours,
 * a server reply, a typed text or a tapped view.
 */
public abstract class ParamRunnable implements Runnable
{
    public Object param;

    public ParamRunnable(Object param)
    {
        this.param = param;
    }

    public void setparam(Object param)
    {
        this.param = param;
    }

    public abstract void run();
}
