/*
 * Follows a position against a GPX track across repeated update calls and flags when a walk along
 * it is left. Each call asks the GPX object for the distance to the track, then switches among
 * states kept in the fields: no session, walking near the track, and one reading away from it.
 * While walking, the stored point index only follows small steps, so jumps along the track are
 * ignored.
 */
package com.brilabex.walk;

import android.app.Activity;

import com.brirolio.maplib.GPX;

public class Walk {

    protected boolean init;
    protected boolean encours;
    protected boolean loin;
    protected double lastlatitude;
    protected double lastlongitude;
    protected long lastpointtime;
    protected int nbpointspassed;
    protected int previoustrack;
    protected int previoussegment;
    protected int previouspoint;
    protected Activity activity;

    public Walk(Activity activit) {
        activity = activit;
        init = false;
    }

    /**
     * Saves the current position and time as the reference, plus the gpx.memoi, memoj and memok
     * values that the preceding trackdistance call left.
     */
    private void affectevars(GPX gpx, double vlastlatitude, double vlastlongitude) {
        lastlatitude = vlastlatitude;
        lastlongitude = vlastlongitude;
        lastpointtime = System.currentTimeMillis();
        previoustrack = gpx.memoi;
        previoussegment = gpx.memoj;
        previouspoint = gpx.memok;
    }

    /**
     * Returns true only on the first reading at 40 or more from the track after a session was
     * running; every other path returns false.
     */
    public boolean update(GPX gpx, double vlastlatitude, double vlastlongitude) {
        long currenttime;
        boolean retourne = false;
        int deltapoints;

        if (gpx == null) return false;
        if (!gpx.hastrack()) return false;
        // disttrack and the memo fields are read only after trackdistance succeeds, so a failed
        // call leaves all state untouched.
        if (!gpx.trackdistance(vlastlatitude, vlastlongitude)) return false;
        currenttime = System.currentTimeMillis();
        if (!init) {
            init = true;
            lastpointtime = currenttime;
            if (gpx.disttrack < 40) {
                encours = true;
                loin = false;
                nbpointspassed = 1;
                affectevars(gpx, vlastlatitude, vlastlongitude);
                return false;
            } else {
                encours = false;
                loin = false;
                // -1 marks that no reference point exists yet.
                previouspoint = -1;
                previoussegment = -1;
                previoustrack = -1;
                nbpointspassed = 0;
                return false;
            }
        } else {
            if (gpx.disttrack < 40) {   //on revient proche de la trace
                if (!encours) {                   //on repart?
                    encours = true;
                    loin = false;
                    nbpointspassed = 1;
                    affectevars(gpx, vlastlatitude, vlastlongitude);
                    return false;
                } else {
                    // loin set means the previous reading was far, so coming back restarts the
                    // count at 1 rather than comparing point indices.
                    if (loin) {
                        encours = true;
                        loin = false;
                        nbpointspassed = 1;
                        affectevars(gpx, vlastlatitude, vlastlongitude);
                        return false;
                    } else { //marche sur le chemin
                        //verif trace dans le bons ordre
                        deltapoints = gpx.memok - previouspoint;
                        // Moves of up to 10 points either way are counted and become the new
                        // reference; a zero delta takes the else branch and counts too. Example:
                        // previous 5, now 12 gives 7 and counts; now 20 gives 15, nothing changes,
                        // and 5 stays the reference.
                        if (deltapoints > 0) {  //avance
                            if (deltapoints <= 10) {
                                nbpointspassed++;
                                affectevars(gpx, vlastlatitude, vlastlongitude);
                            }
                        } else {  //recule
                            if (deltapoints >= -10) {
                                nbpointspassed++;
                                affectevars(gpx, vlastlatitude, vlastlongitude);
                            }
                        }
                        return false;
                    }
                }
            } else { // on est loin de la trace
                //on verifie par rapport au point precedent
                if (encours) { //on a deja marché
                    if (!loin) {
                        // Near, near, far returns true; a second far reading returns false, and a
                        // later near reading restarts through the loin branch.
                        loin = true; // on laisse passer encore une mesure avant de s'arreter
                        retourne = true;
                    } else { // on arrete la session
                        retourne = false;
                    }
                    nbpointspassed = 0;
                    affectevars(gpx, vlastlatitude, vlastlongitude);
                } else {
                    encours = false;
                    loin = false;
                    previouspoint = -1;
                    previoussegment = -1;
                    previoustrack = -1;
                    nbpointspassed = 0;
                    return false;
                }
            }
        }
        return retourne;
    }
}
