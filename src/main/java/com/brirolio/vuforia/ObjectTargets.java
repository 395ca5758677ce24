package com.brirolio.vuforia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.brirolio.misclib.Misc;
import com.vuforia.CameraDevice;
import com.vuforia.DataSet;
import com.vuforia.Vuforia;

import java.io.File;
import java.util.Vector;

/**
 * Scan activity. Extra "database" = "name#target" (or filesdir+"/name#target"): the targets come
 * from name.xml; an optional target restricts the scan to that target, and when a model
 * target.obj sits beside the database its named groups that are also targets count as the target.
 * Finishes with RESULT_OK and "Vuforia_detect" = the detected name; back gives RESULT_CANCELED.
 */
public class ObjectTargets extends Activity
{
    private LoadingDialogHandler loadingDialogHandler;
    private String target = null;       // cible demandee (apres '#'), null = toutes
    private _3DObject model = null;      // modele de la cible s'il existe
    private DataSet dataset = null;
    private boolean done = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String database = intent.getStringExtra("database");
        int x = intent.getIntExtra("x", 0);
        int y = intent.getIntExtra("y", 0);
        int l = intent.getIntExtra("l", FrameLayout.LayoutParams.MATCH_PARENT);
        int h = intent.getIntExtra("h", FrameLayout.LayoutParams.MATCH_PARENT);

        // zone camera a x,y de taille l,h, avec la vue de chargement au centre
        FrameLayout fl = new FrameLayout(this);
        FrameLayout camera = new FrameLayout(this);
        camera.setBackgroundColor(Color.BLACK);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(l, h);
        lp.setMargins(x, y, 0, 0);
        fl.addView(camera, lp);
        ProgressBar loading = new ProgressBar(this);
        loading.setVisibility(android.view.View.GONE);
        camera.addView(loading, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(fl);

        loadingDialogHandler = new LoadingDialogHandler(this);
        loadingDialogHandler.mLoadingDialogContainer = loading;
        loadingDialogHandler.sendEmptyMessage(LoadingDialogHandler.SHOW_LOADING_DIALOG);

        final String[] parts = (database == null ? "" : database).split("#");
        // chargement apres affichage de la vue de chargement
        loadingDialogHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                load(parts);
            }
        });
    }

    private void load(String[] parts)
    {
        if (done)
            return;
        Vuforia.init(this);
        dataset = DataSet.load(Misc.givefile(parts[0] + ".xml"));
        if (parts.length > 1 && !parts[1].isEmpty())
        {
            target = parts[1];
            // le modele est a cote de la base
            String dir = parts[0].substring(0, parts[0].lastIndexOf('/') + 1);
            File obj = Misc.givefile(dir + target + ".obj");
            if (obj.exists())
            {
                model = new _3DObject(obj, new Vector<Texture>());
                for (int i = 0; i < model.getNbreObject(); i++)
                {
                    _3DTarget t = model.getTargetObjectIndex(i);
                    t.visible = (t.name != null) && (dataset != null) && dataset.contains(t.name);
                }
            }
        }
        CameraDevice.start(dataset, new CameraDevice.TargetCallback()
        {
            @Override
            public void ondetect(String name)
            {
                detect(name);
            }
        });
        loadingDialogHandler.sendEmptyMessage(LoadingDialogHandler.HIDE_LOADING_DIALOG);
    }

    private void detect(String name)
    {
        if (done)
            return;
        if (target != null && !target.equals(name))
        {
            // autre cible : acceptee seulement si c'est une partie visible du modele
            if (model == null || model.isVisibleObjectName(name) == null)
                return;
        }
        done = true;
        CameraDevice.stop();
        Intent data = new Intent();
        data.putExtra("Vuforia_detect", name);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed()
    {
        done = true;
        CameraDevice.stop();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy()
    {
        done = true;
        Vuforia.deinit();
        super.onDestroy();
    }
}
