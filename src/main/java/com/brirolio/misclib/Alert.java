/*
 * Shows modal dialogs from any thread by building them on the UI thread of the Activity given to
 * the constructor, or of Misc.activity when none was given. torun turns button presses into
 * Runnable calls and ignores a null callback, so a caller can pass null for a button that should
 * only close the dialog. The dialogs cannot be dismissed with back or an outside touch, so the
 * user must press a button.
 */
package com.brirolio.misclib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Dialogs: message with OK (1 button) or OK/Annuler (2 buttons), and text input.
 */
public class Alert
{
    public static Activity activity;

    public Alert(Activity activity)
    {
        Alert.activity = activity;
    }

    private static Activity giveactivity()
    {
        return (activity != null) ? activity : Misc.activity;
    }

    private static DialogInterface.OnClickListener torun(final Runnable r)
    {
        return new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if(r != null)
                    r.run();
            }
        };
    }

    // 1 : un bouton OK qui lance ok ; 2 : OK lance ok, Annuler lance cancel (si non null)
    public static void alerte(final String title, final String msg, final int buttons, final ParamRunnable ok, final ParamRunnable cancel)
    {
        // Resolved on the calling thread, so changing the activity later does not affect this
        // dialog.
        final Activity act = giveactivity();
        act.runOnUiThread(new Runnable()
        {
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(act).setTitle(title).setMessage(msg).setCancelable(false)
                        .setPositiveButton("OK", torun(ok));
                // Any value of 2 or more adds the cancel button; 0 or a negative value still gives
                // the OK button alone.
                if(buttons >= 2)
                    builder.setNegativeButton("Annuler", torun(cancel));
                builder.show();
            }
        });
    }

    public static void alertesimple(String title, String msg)
    {
        alerte(title, msg, 1, null, null);
    }

    // Saisie d'un texte : label sert d'indication dans le champ ; OK met le texte dans ok.param
    public static void alertesaisie(final String title, final String msg, final int buttons, final String initial, final String label,
                                    final ParamRunnable ok, Object unused1, Object unused2)
    {
        final Activity act = giveactivity();
        act.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // The field is created inside the UI runnable because views must be built on the
                // UI thread.
                final EditText edit = new EditText(act);
                edit.setSingleLine(true);
                edit.setText(initial);
                edit.setHint(label);
                AlertDialog.Builder builder = new AlertDialog.Builder(act).setTitle(title).setMessage(msg).setView(edit).setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The text is trimmed, so "  abc " arrives as "abc" and blank
                                // input arrives as an empty string. Unlike in alerte, ok must not
                                // be null here.
                                ok.param = edit.getText().toString().trim();
                                ok.run();
                            }
                        });
                if(buttons >= 2)
                    builder.setNegativeButton("Annuler", null);
                builder.show();
            }
        });
    }
}
