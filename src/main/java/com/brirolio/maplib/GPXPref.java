/*
 * Holds per-route settings whose defaults mean unset: no media subfolder, no imposed map mode, no
 * menu.
 */
package com.brirolio.maplib;

/**
 * Route settings read from the <extensions> of the .gpx (see GPX).
 */
public class GPXPref
{
    public String filesdir = null;    // sous-dossier des médias du parcours
    public int modecarte = -1;        // -1 = pas de mode imposé
    public boolean menu = false;      // parcours menu: la liste d'abord
}
