/*
 * Package-private record of one sequence step, with no logic of its own, whose fields Game fills
 * and reads. action keeps the JSON description rather than a built Action, so each run of the step
 * starts again from the same data. label, show and gotonext may be null.
 */
package com.brirolio.gamelib;

import android.view.View;

import java.util.List;

/**
 * One step of a sequence: its action (JSON, a new Action is built at each run), its place in the
 * sequence, and what Game does when it ends (Set, If, Next, Goto; see Game). before keeps the views of
 * the run frame when it started, so the views it added are removed when it ends.
 */
public class Task
{
    String seq;                 // séquence
    int index;                  // rang dans la séquence
    String label;               // nom pour les sauts (peut être null)
    org.json.JSONObject action; // action {"Type","Text","Disp"}
    List<Display> show;         // textes affichés pendant la tâche (peut être null)
    String[] set;               // affectations en fin de tâche
    String test;                // condition : branche 1 si vraie, 2 sinon
    String[] next;              // cibles par réponse 1..n
    String gotonext;            // cible sans réponse choisie (peut être null)
    List<View> before;          // vues du cadre au départ
}
