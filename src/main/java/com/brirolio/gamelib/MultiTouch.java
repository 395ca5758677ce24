/*
 * Plain mutable record, fields only, that starts with one finger wanted, none down and no zone
 * answered; touching has ten slots, so only pointer ids 0 to 9 fit.
 */
package com.brirolio.gamelib;

/**
 * State of a zone that needs several fingers at once ("#MULTI<zone>,<fingers>" of a zone action).
 */
public class MultiTouch
{
    public int nbfingers = 1;                       // doigts demandés ensemble
    public int nbtouch = 0;                         // doigts posés
    public int numzone = 0;                         // réponse donnée (numéro de zone)
    public boolean[] touching = new boolean[10];    // doigt posé par identifiant 0..9
    public boolean waitend = false;                 // nombre atteint : réponse quand tout est levé

    public MultiTouch()
    {
    }
}
