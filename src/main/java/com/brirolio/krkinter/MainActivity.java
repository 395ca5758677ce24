/*
 * Drives a map-based walking guide: onCreate leads through suiteoncreate, the location permission
 * and initfragment to loadpreferences, which shows the map and calls runspecific to find, download
 * or unpack the route zip. The zip's GPX is then parsed on a worker thread before playgame starts
 * the walk or its game. Screens form a state machine: the static status holds a STATE_ value,
 * changestatus maps it to an INST_ value, and changeinstance clears mainview and rebuilds that
 * screen. Location, compass and map callbacks all read and write the same static fields. Nested
 * routes are stacked through rootgpx and namegpx and unwound by decrootgpx.
 */
package com.brirolio.krkinter;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.brirolio.gamelib.Game;
import com.brirolio.gamelib.GameRect;
import com.brirolio.maplib.Carte;
import com.brirolio.maplib.GPX;
import com.brirolio.maplib.Parcours;
import com.brirolio.maplib.Waypoint;
import com.brirolio.misclib.Alert;
import com.brirolio.misclib.Compass;
import com.brirolio.misclib.HTTPCommand;
import com.brirolio.misclib.HTTPManager;
import com.brirolio.misclib.ListAdapter;
import com.brirolio.misclib.Liste;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.MiscRect;
import com.brirolio.misclib.MiscView;
import com.brirolio.misclib.ParamRunnable;
import com.brirolio.misclib.Photo;
import com.brirolio.misclib.Popup;
import com.brirolio.misclib.Result;
import com.brirolio.misclib.ScreenAppear;
import com.brirolio.misclib.User;
import com.brirolio.morelib.Pano360;
import com.brirolio.vuforia.ObjectTargets;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;
import com.google.vr.sdk.widgets.video.VrVideoView;
import com.brilabex.walk.Common;
import com.brilabex.walk.Profil;
import com.brilabex.walk.Walk;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Registers itself with every listener it implements. buildGoogleApiClient passes it as connection
 * callbacks, onConnected as location listener and changeinstance as map-ready callback. onMapReady
 * registers it for the camera, marker, click and polyline events, and onRequestPermissionsResult
 * forwards to EasyPermissions with it as the callback.
 */
public class MainActivity extends AppCompatActivity implements

        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        EasyPermissions.PermissionCallbacks,
        OnMapReadyCallback,
        GoogleMap.OnMapLoadedCallback,
        GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnPolylineClickListener

{
    /**
     * Screen states held in the static status. They are only compared for equality and never
     * ordered, so gaps in the numbering carry no meaning in this class. These are instance fields,
     * while STATE_MENUNEW and STATE_CREDITS further down are static, but all feed the same
     * variable.
     */
    public final int STATE_EDIT = 3;
    public final int STATE_WALK = 4;
    public final int STATE_POI = 8;
    public final int STATE_POIRECORD = 9;
    public final int STATE_POIWALK = 10;
    public final int STATE_LISTPOIWALK = 12;
    public final int STATE_POIWALKFROMLIST = 13;
    public final int STATE_RELIEF = 15;
    public final int STATE_MENUWALK = 16;
    public final int STATE_POIWALKFROMRELIEF = 19;

    // globalement
    public static MainActivity activity;     // instance main
    public static Misc misc;                 // lib perso
    /**
     * Current STATE_ value. It is 0 after suiteoncreate, which initfragment takes as a fresh
     * start; loadpreferences then sets STATE_EDIT. Many handlers assign it directly and then call
     * changeinstance, so changestatus is not its only writer.
     */
    public static int status;
    public static Carte carte;
    public static GPX gpx;
    public static Walk walk;
    public static Liste[] liste;
    public static Photo photo;
    public static Pano360 pano360;
    public static User user;
    /**
     * Waypoint shown or acted on by the POI view and the bottom bar. changestatus clears it before
     * a POI view so that changeinstance fills it from nearwpt or gpx.memopoint(); the credits
     * screen leaves it null.
     */
    public static Waypoint currentwpt;
    public static HTTPManager httpmanager;
    public static Result result;
    public static Game game;
    public static Common common;
    public static Popup popup;
    public static Profil profil;
    public static Parcours choosenparcours;
    /**
     * Route description received in runspecific's askcodeuser callback; reloadcode downloads its
     * zip and saves it as preference slot 0.
     */
    private Parcours parcoursnouv;

    /**
     * Minimum free internal storage in megabytes; onCreate divides the free byte count by 1048576
     * before comparing.
     */
    private static final int MINSIZEAVAIL = 500;
    private static boolean generic = false;

    /**
     * Waypoint name passed to gpx.existpoi, both to build the credits page and to decide whether
     * the right bottom-bar slot offers it.
     */
    private static String CREDITS = "#Credits";
    /**
     * Point last announced near the user. updateUI compares it by reference so the same waypoint
     * is not announced twice in a row; onMarkerClick and the menu's route button set it to null so
     * that point can be opened again.
     */
    private static Waypoint nearwpt = null;
    /**
     * Time in milliseconds of the last map gesture that counts as interaction; updateUI only
     * recentres on the GPS fix once DELAY_ACT has passed since then.
     */
    private static long lastuserinteract = 0L;
    /**
     * Time of the last touch of any kind; eco mode starts dimming DELAY_DIM after it.
     */
    private static long lastusertouch = 0L;
    /**
     * INST_ value of the screen now built; bottombar reads it to choose each button, and
     * managefilters reads it to decide what to rebuild.
     */
    private static int instance;
    private static boolean simplebottombar = true;

    // location
    public static GoogleApiClient mGoogleApiClient;
    /**
     * Update period for mLocationRequest; with the fastest interval below it, fixes may arrive
     * twice a second, so updateUI can run that often.
     */
    private static final int LOCALISATION_INTERVAL = 1000; // en millisec
    private static final int LOCALISATION_INTERVAL_MINI = 500; // en millisec
    public static LocationRequest mLocationRequest;

    //alert
    public static Alert alert;

    // PoiView
    private static boolean pointdejavu = false;

    // relief scroll
    private static GestureDetector gestureDetector;
    private static ScaleGestureDetector mScaleDetector;
    /**
     * Accumulated pinch factor on the relief screen. onScale multiplies it by each gesture step
     * and clamps it to the profile limits; nothing resets it when the relief screen is rebuilt.
     */
    private static float mScale = 1.f;
    private static Waypoint memonearwpt;

    // google Api
    public static Location mCurrentLocation;
    /**
     * Last known fix, refreshed in onMapReady and onMapLoaded; mCurrentLocation instead holds the
     * latest streamed update.
     */
    public static Location mLastLocation;
    final static int REQUEST_GOOGLE_PLAY_SERVICES = 1002;

    // compass
    private static Compass compass;
    /**
     * Time of the last compass-driven camera turn; azimuths arriving less than 50 ms after it are
     * skipped, so at most about 20 turns a second reach the map.
     */
    private long oldupdatecompass = 0L;

    // layout
    private static final String[] FONTS = { "Raleway-Bold.ttf","Raleway-SemiBold.ttf", "Raleway-Regular.ttf", "Raleway-Thin.ttf"};
    /**
     * ARGB colour used as the relief profile background.
     */
    public static final int Color_Beige = 0xffedebdf;
    /**
     * Root container for every screen. clearcontainer keeps only its first child, so each screen's
     * views are added after it and removed on the next rebuild.
     */
    public static FrameLayout mainview;

    // gpx
    private static int rootgpx;
    /**
     * rootgpx is the depth of nested routes: 0 for the base route, raised by runloadedzipparcours
     * and lowered by decrootgpx. namegpx stacks one route name without extension per entry, and
     * decrootgpx pops the top and reloads the new top.
     */
    private static ArrayList<String> namegpx;
    /**
     * GPX file name inside the zip being loaded. loadzipthread writes it on its worker thread and
     * reads it in the UI runnable it posts afterwards.
     */
    private static String namegpxinzip;

    // misc
    public static int brightnessori;
    /**
     * Brightness in percent, 0 to 100: brightnessori is the system level read in onCreate, and
     * brightnessinstant is the level eco mode currently applies.
     */
    public static int brightnessinstant;
    private static int oldinstance;
    /**
     * Map mode chosen by the last load into a walk or menu state; loadgpxthread restores it for
     * loads into any other state.
     */
    private static int memomodecarte;

    // pedo
    final static int REQUEST_PERMISSION_PEDO = 1005;

    // gps
    final static int REQUEST_PERMISSION_GPS = 1006;

    // camera
    final static int REQUEST_PERMISSION_CAMERA = 1007;

    // audio
    final static int REQUEST_PERMISSION_MICRO = 1008;

    // file
    final static int REQUEST_PERMISSION_FILE = 1009;

    /**
     * Route identity for this build. begincode is compared case-insensitively with the code saved
     * in preference slot 0. basename and titre become the name and description of a route built
     * from the bundled asset zipinasset, and datezip is parsed into its creation date.
     */
    private String begincode = "krkxl2";
    private String basename = "@krkxl2";
    private String zipinasset = "@krkxl2.zip";
    private String titre = "#Carcassonne Interactive#";
    private String datezip = "2022-01-03";

    /**
     * Guards the startup race in runspecific. The 3-second timer and the server reply both lead to
     * runspecificsuite, and whichever comes first sets this so the other returns.
     */
    private boolean suitespecificdone = false;

    /**
     * Eco-mode and follow timing in milliseconds. Dimming starts DELAY_DIM after the last touch
     * and reaches LOWBRIGHT at twice that; the camera follows the user only DELAY_ACT after the
     * last gesture.
     */
    private static final long DELAY_DIM = 15000L;
    private static final long DELAY_ACT = 10000L;
    /**
     * Fallback camera target, shown at zoom 4 by onMapReady when no last location is available.
     */
    private static final double LAT_CENTRE = 46.700;
    private static final double LNG_CENTRE = 2.500;
    private static final int TEXTINTROSIZE = 70;
    /**
     * Lowest brightness, in percent, that eco mode dims to.
     */
    private static final int LOWBRIGHT = 10;
    /**
     * Handler for both 3-second delays: the startup fallback in runspecific and the automatic end
     * of the intro screen.
     */
    private static Handler playhandler;
    /**
     * Makes play() act once per intro, because both the tap listener and the timer call it;
     * initintrowalk resets it.
     */
    private static boolean playdone;
    /**
     * True between onResume and onPause or onStop. A POI found while it is false is not opened;
     * pointdejavu is cleared instead, and onResume opens the POI later.
     */
    private static boolean appvisible;

    /**
     * Screen identifiers stored in instance; changeinstance switches on them to build the matching
     * view.
     */
    public static final int INST_MAP = 1;
    public static final int INST_POIVIEW = 3;
    public static final int INST_POIVIEW2 = 5;
    public static final int INST_RELIEF = 7;
    public static final int INST_INTRO = 11;
    public static final int INST_MENUNEW = 12;

    /**
     * Further screen states. changestatus handles STATE_MENUNEW, while STATE_CREDITS is set
     * directly by the credits button and undone by backarrow.
     */
    public static final int STATE_MENUNEW = 24;
    public static final int STATE_CREDITS = 25;

    /**
     * Downloads the newer route zip described by parcoursnouv to its name plus .zip while the
     * progress dialog is open. When the file exists afterwards, the route is saved in preference
     * slot 0 with titre as description; in every case runspecificsuite then decides what to load.
     */
    private void reloadcode()
    {
        Misc.openprogressdialogbar(Misc.activity.getResources().getString(R.string.txt_main5));
        HTTPManager.newcommand(false,parcoursnouv.link,parcoursnouv.name+".zip","GET",null,false,parcoursnouv.size,new ParamRunnable(null)
        {
            public void run()
            {
                // The command object is only freed when the callback actually receives one.
                if(param != null)
                {
                    HTTPCommand httpcommand = (HTTPCommand)param;
                    httpcommand.set_free();
                }

                // Closing the dialog and loading the route work on views, so they are posted to
                // the UI thread rather than run in the download callback.
                Misc.activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        Misc.closeprogressdialog();

                        if(Misc.givefile(parcoursnouv.name+".zip").exists())
                        {
                            // The description is replaced by titre before saving, so the stored
                            // route carries the app's own title.
                            parcoursnouv.desc = titre;
                            parcoursnouv.savepref(Misc.activity,0);
                        }

                        runspecificsuite();
                    }
                });
            }
        });
    }

    /**
     * Picks the base route, first match wins. A slot-0 route with begincode whose zip is on disk
     * is loaded first; otherwise the bundled asset is copied out and saved as slot 0. Otherwise
     * the server checks begincode with tolerance 0, and failure closes the app. The first two
     * paths call runloadedparcours with a null name, forced re-extraction, forced tiles and state
     * -1, which loadzipthread turns into STATE_MENUWALK.
     */
    private void runspecificsuite()
    {
        // Set before anything else so a late timer tick or server reply from runspecific returns
        // instead of loading a second time.
        suitespecificdone = true;

        choosenparcours = new Parcours();
        choosenparcours.loadpref(Misc.activity,0);

        if(choosenparcours.code.equalsIgnoreCase(begincode) && Misc.givefile(choosenparcours.name+".zip").exists())
        {
            MainActivity.activity.runloadedparcours(null,true,true,-1);
            return;
        }

        if(!zipinasset.isEmpty())
        {
            // runloadedparcours opens basename plus .zip, so the asset must be copied under
            // exactly that name to be found; zipinasset is that name here.
            Misc.copyfromasset(zipinasset,Misc.givefile(zipinasset));
            choosenparcours = new Parcours();
            choosenparcours.code = begincode;
            choosenparcours.name = basename;
            choosenparcours.creation = Misc.strtodate(datezip, 2);
            choosenparcours.desc = titre;
            choosenparcours.savepref(Misc.activity,0);

            MainActivity.activity.runloadedparcours(null,true,true,-1);
            return;
        }

        // On success param is the Parcours to load. The failure runnable finishes the activity and
        // exits the process.
        Parcours.checkcodeuser(begincode,0,false,new ParamRunnable(null)
        {
            public void run()
            {
                choosenparcours = (Parcours)param;
                MainActivity.activity.runloadedparcours(null,true,true,-1);
            }
        },new ParamRunnable(null)
        {
            public void run()
            {
                Misc.activity.finish();
                System.exit(0);
            }
        },Misc.activity.getResources().getString(R.string.txt_main5),Misc.activity.getResources().getString(R.string.txt_avis3),
                Misc.activity.getResources().getString(R.string.txt_avis2),Misc.activity.getResources().getString(R.string.txt_avis2));
    }

    /**
     * Starts route selection once the map is up. With begincode already stored in slot 0, it asks
     * the server for the current description and also posts a 3-second fallback to
     * runspecificsuite, so a slow or silent server does not hold up startup. The reply then keeps
     * the stored route or replaces it through reloadcode. Without a matching code it goes straight
     * to runspecificsuite.
     */
    private void runspecific()
    {
        GPX.POI_ZOOM = 15;

        Misc.testnewversiononplaystore(httpmanager,"Carcassonne Interactive");

        choosenparcours = new Parcours();
        choosenparcours.loadpref(Misc.activity,0);

        if(choosenparcours.code.equalsIgnoreCase(begincode))
        {
            playhandler = new Handler();
            playhandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if(suitespecificdone)
                        return;

                    runspecificsuite();
                }
            },3000L);

            Parcours.askcodeuser(begincode,new ParamRunnable(null)
            {
                public void run()
                {
                    if(suitespecificdone)
                        return;
                    suitespecificdone = true;

                    JSONObject response = (JSONObject)param;
                    // A null reply keeps the stored route as it is.
                    if(response == null)
                    {
                        runspecificsuite();
                        return;
                    }
                    parcoursnouv = new Parcours(response);

                    // The stored copy is kept when its size is 0 or equal to the server's and the
                    // server's creation date is not later. Example: stored 1200 and server 1200
                    // with the same date keeps it; server 1300, or the same size with a later
                    // date, deletes the stored route and downloads the new one.
                    if(((choosenparcours.size == 0) || (parcoursnouv.size == choosenparcours.size)) && !parcoursnouv.creation.after(choosenparcours.creation))
                    {
                        runspecificsuite();
                        return;
                    }
                    choosenparcours.delete();
                    reloadcode();
                }
            });

            return;
        }

        runspecificsuite();
    }

    //**********************************************
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The static activity reference is set first because Misc is built from it and the later
        // helpers reach the activity through these statics.
        activity = this;
        misc = new Misc(MainActivity.activity);
        Misc.debug("Begin",false);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Misc.initMetrics(metrics,0);

        int statusBarHeight = 0;
        // The status bar height comes from the system dimension when present. Otherwise it is 24
        // dp on Android 6 and later or 25 dp before, rounded up: density 2.75 on Android 6 gives
        // ceil(66) = 66 px. Misc.statusbar is later used as a negative top margin so the layout
        // runs under the status bar.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
        {
            statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
            Misc.statusbar = statusBarHeight;
        }
        else
        {
            statusBarHeight = (int) Math.ceil((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 24 : 25) * activity.getResources().getDisplayMetrics().density);
            Misc.statusbar = statusBarHeight;
        }

        user = new User();
        User.init(activity);
        alert = new Alert(activity);
        common = new Common(activity);
        photo = new Photo(activity);
        pano360 = new Pano360(activity);

        compass = new Compass(this);
        Compass.CompassListener listener = new Compass.CompassListener()
        {
            @Override
            public void onNewAzimuth(float azimuth)
            {
               // Compass azimuths only turn the map in STATE_WALK with carte.compasson set.
               if(status != STATE_WALK)
                return;

               if(carte.compasson == false)
                return;

               // Azimuths arriving less than 50 ms apart are dropped to throttle camera moves.
               long elapsed = System.currentTimeMillis() - oldupdatecompass;
               if(elapsed < 50)
                   return;

               oldupdatecompass = System.currentTimeMillis();
               updateCamera(azimuth);
            }
        };
        compass.setListener(listener);

        Misc.videcache(true,true);

        // If the system brightness cannot be read, brightnessori and brightnessinstant stay 0.
        // The system's 0-255 level is kept as a percentage, as the window takes it divided by 100.
        ContentResolver cResolver = getContentResolver();
        try
        {
            // Integer arithmetic: a system level of 128 gives 12800 / 255 = 50 percent, and 255
            // gives 100.
            brightnessori = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS)*100/255;
            brightnessinstant = brightnessori;
        }
        catch (Settings.SettingNotFoundException e)
        {
            // luminosité inconnue : valeurs par défaut conservées
        }

        // Free space is rounded to whole megabytes: 499.6 rounds to 500 and passes, while 499.4
        // gives 499 and fails. On failure the alert's runnable quits, and the return skips
        // suiteoncreate so nothing else is built.
        File espaceplein = new File(getApplicationContext().getFilesDir().getAbsoluteFile().toString());
        // --- si espace libre insuffisant
        long spaceavail = Math.round((double) espaceplein.getFreeSpace()/1048576);
        if(spaceavail < MINSIZEAVAIL)
        {
            Alert.alerte(activity.getResources().getString(R.string.txt_avis3), activity.getResources().getString(R.string.txt_main12), 1, new ParamRunnable(null)
            {
                public void run()
                {
                     MainActivity.this.finish();
                     System.exit(0);
                }
            }, null);
            return;
        }

        // --- si play non present
        if(isGooglePlayServicesAvailable() == false)
        {
            // Missing Play services do not stop startup: suiteoncreate still runs below. The alert
            // only offers the resolution dialog, whose outcome reaches onActivityResult as
            // REQUEST_GOOGLE_PLAY_SERVICES.
            Alert.alerte(activity.getResources().getString(R.string.txt_avis3),
                    activity.getResources().getString(R.string.txt_main8), 1, new ParamRunnable(null)
                    {
                        public void run()
                        {
                            acquireGooglePlayServices();
                        }
                    }, null);
        }

        suiteoncreate();
    }

    /**
     * Creates a new Game and hands it the activity and the six hook Runnables declared at the
     * bottom of this class. Those fields are initialised when the activity object is constructed,
     * so they are already set when onCreate or endmodule calls this.
     */
    private void initgame()
    {
        game = new Game();
        Game.activity = activity;
        Game.fullscreen = fullscreen;
        Game.endfullscreen = endfullscreen;
        Game.checkpedo = checkpedo;
        Game.checkcamera = checkcamera;
        Game.launchvuforia = launchvuforia;
        Game.launch360 = launch360;

    }

    /**
     * Builds the shared route, map, popup and network helpers and resets status, nearwpt and
     * rootgpx. It then connects the location client and checks the location permission, which
     * leads to initfragment. It runs again after Play services were resolved, replacing all these
     * objects.
     */
    private void suiteoncreate()
    {
        gpx = new GPX(activity);
        carte = new Carte(activity);
        carte.withfiltre = true;
        carte.setgpx(gpx);
        popup = new Popup(activity);
        result = new Result(activity);
        profil = new Profil(activity);
        httpmanager = new HTTPManager(activity);

        walk = new Walk(activity);

        initgame();

        status = 0;
        nearwpt = null;
        rootgpx = 0;

        buildGoogleApiClient();
        // Without a client nothing further happens: no connection, no permission check and no
        // layout.
        if(mGoogleApiClient == null)
        {
            Alert.alertesimple(activity.getResources().getString(R.string.txt_avis3), activity.getResources().getString(R.string.txt_main9));
            return;
        }

        mGoogleApiClient.connect();
        // checkGPS calls initfragment at once when fine location is granted; otherwise the
        // request's result re-enters checkGPS through @AfterPermissionGranted.
        checkGPS();
    }

    /**
     * Builds the location request and the layout. status is 0 only on a fresh start from
     * suiteoncreate, so only then is the action bar removed and loadpreferences run, which shows
     * the map and starts route selection. A disabled GPS provider only raises an alert whose
     * button opens the location settings screen.
     */
    private void initfragment()
    {
        // --- Location
        createdetector();

        // One fix per second at high accuracy, never faster than every 500 ms; onConnected passes
        // this request to requestLocationUpdates.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(LOCALISATION_INTERVAL);
        mLocationRequest.setFastestInterval(LOCALISATION_INTERVAL_MINI);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // --- View
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Looked up after setContentView, since the container only exists once the layout is
        // inflated; removeactionbar and loadpreferences below rely on it.
        mainview = (FrameLayout) findViewById(R.id.containerall);

        // --- Permission(s) supplémentaire(s)
        if(generic == false)
        {
            Parcours.checkall(1);
        }

        // --- MainView
        if(status == 0)
        {
            removeactionbar();
            loadpreferences();
        }

        // --- Location settings
        LocationManager locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
        if(! locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            Alert.alerte(activity.getResources().getString(R.string.txt_avis3),activity.getResources().getString(R.string.txt_main6), 2, new ParamRunnable(null)
            {
                public void run()
                {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            },null);
        }

        return;
    }

    /**
     * Landscape hides the status bar and gives the coordinator layout no margin. Portrait shows
     * the bar again and pulls the coordinator up by its height so content starts at the top of the
     * screen. playgame then checks the orientation again and may request another one.
     */
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            CoordinatorLayout coordin = (CoordinatorLayout) activity.findViewById(R.id.coordinatorlayout);
            DrawerLayout.LayoutParams lp = new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.MATCH_PARENT);
            lp.setMargins(0, 0, 0, 0);
            coordin.setLayoutParams(lp);
        }
        else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            CoordinatorLayout coordin = (CoordinatorLayout) activity.findViewById(R.id.coordinatorlayout);
            DrawerLayout.LayoutParams lp = new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.MATCH_PARENT);
            lp.setMargins(0, -Misc.statusbar, 0, 0);
            coordin.setLayoutParams(lp);
        }

        Misc.rotate();
        playgame();
    }

    //------------- EcoMode

    private void maxbright(boolean postpone)
    {
        // Returns the screen to full brightness and records the touch for eco mode. With postpone,
        // the follow-GPS delay restarts too, but only if the screen was not dimmed: the first
        // gesture on a dimmed screen just brightens it without holding the camera.
        if(postpone && (brightnessinstant == brightnessori))
        {
            lastuserinteract = System.currentTimeMillis();
        }
        lastusertouch = System.currentTimeMillis();
        android.view.WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        brightnessinstant = brightnessori;
        // The window takes brightness as a fraction, so 50 percent becomes 0.5.
        layoutParams.screenBrightness = (float)brightnessinstant/100;
        getWindow().setAttributes(layoutParams);
    }

    /**
     * Applies the system level without touching brightnessinstant or lastusertouch; used on pause
     * and when opening screens other than the map, so they start at full system brightness.
     */
    private void restorebright()
    {
        android.view.WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.screenBrightness = (float)brightnessori/100;
        getWindow().setAttributes(layoutParams);
    }

    //------------- BackArrow

    private boolean backarrow(boolean fromgpx)
    {
        // Handles one back step and returns true when it did, or false when the caller should
        // treat the press as leaving. Branches are tried in order: credits, relief, base-route map
        // or list, the three POI views, then nested routes and game back sequences. With fromgpx
        // set it stops after the POI views, which is how endfullscreen uses it.
        if(status == STATE_CREDITS)
        {
            common.closeviewpoi();
            changestatus(STATE_MENUNEW);
            return true;
        }

        if(status == STATE_RELIEF && gpx.hastrack())
        {
            changestatus(STATE_MENUNEW);
            return true;
        }

        // On the base route with a track, back from the map or list goes to the menu. The map
        // position is stored first so the map reopens where it was.
        if((status == STATE_WALK || status == STATE_LISTPOIWALK) && (gpx.hastrack()) && (rootgpx == 0))
        {
            if(status == STATE_WALK)
                carte.memopoint();
            // The menu takes a running game's frame off the screen: the game ends there.
            if(Game.isrunning())
                game.forceend();

            changestatus(STATE_MENUNEW);
            return true;
        }

        // Each POI view returns to the screen that opened it; gothere makes the map restore the
        // stored camera.
        if(status == STATE_POIWALK)
        {
            common.closeviewpoi();
            status = STATE_WALK;
            carte.gothere = true;
            changeinstance(INST_MAP);
            return true;
        }

        if(status == STATE_POIWALKFROMLIST)
        {
            common.closeviewpoi();
            status = STATE_LISTPOIWALK;
            changeinstance(INST_POIVIEW2);
            return true;
        }

        if(status == STATE_POIWALKFROMRELIEF)
        {
            common.closeviewpoi();
            status = STATE_RELIEF;
            changeinstance(INST_RELIEF);
            return true;
        }

        if(fromgpx)
            return false;

        // Inside a nested route, a game with neither init nor first sequence lets back step out at
        // once, and a game without a back sequence makes the user confirm first. A running game
        // gets the backpress sequence; otherwise the level is left.
        if(rootgpx != 0)
        {
            if(game.isempty() || ((!game.hasinitsequence()) && (!game.hasfirstsequence())))
            {
                decrootgpx();
                return true;
            }

            if(!game.hasbacksequence())
            {
                Alert.alerte(activity.getResources().getString(R.string.txt_avis3), activity.getResources().getString(R.string.txt_main7), 2, new ParamRunnable(null)
                {
                    public void run()
                    {
                        decrootgpx();
                    }
                }, null);
                return true;
            }

            if(Game.isrunning())
            {
                game.runseqalone("backpress",null);
                return true;
            }

            decrootgpx();
            return true;
        }

        if(!game.isempty())
        {
            // On the base route, a game with a back sequence handles the press itself unless it
            // has finished; then false lets onBackPressed offer to quit.
            if((game.hasinitsequence() || game.hasfirstsequence()) && game.hasbacksequence())
            {
                if(Game.isfinished() == true)
                    return false;

                game.runseqalone("backpress",null);
                return true;
            }
        }
        return false;
    }

    /**
     * Saves and quits unless there is a route or a game and either the package is com.brirolio.gpx2 or
     * a nested route is open. In that case gpx and game are replaced by new objects and playgame
     * starts again.
     */
    private void endmodule()
    {
        // ---- sur gpx2
        PackageManager pm = getPackageManager();
        // Package lookup of the app itself; a lookup failure counts as not matching the package
        // name tested below.
        boolean gpx2 = false;
        try
        {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            gpx2 = packageInfo.packageName.equalsIgnoreCase("com.brirolio.gpx2");
        } catch (PackageManager.NameNotFoundException e)
        {
            gpx2 = false;
        }

        if(( (gpx2 == false) && (rootgpx <= 0)) || ((gpx.isempty()) && (game.isempty())))
        {
            // State is saved before System.exit, because the process ends there and the later
            // lifecycle callbacks would not run.
            savepreferences(false);
            finish();
            System.exit(0);
            return;
        }

        // Fresh route and game objects with the hooks reinstalled; playgame then decides from them
        // what to start.
        gpx = new GPX(activity);
        initgame();

        playgame();
        return;
    }

    /**
     * Back presses that backarrow does not consume ask for confirmation; confirming runs
     * endmodule, which either quits or restarts the module.
     */
    public void onBackPressed()
    {
        if(backarrow(false) == true)
            return;

        Alert.alerte(activity.getResources().getString(R.string.txt_avis3), activity.getResources().getString(R.string.txt_main7), 2, new ParamRunnable(null)
        {
            public void run()
            {
                endmodule();
            }
        },null);
    }
    //--------------------------------------

    private void optimmemory()
    {
        // Requests a garbage collection at the start of every screen rebuild, before the new views
        // are created.
        System.gc();
        checkmemory();
    }
    //-----------------------------------

    private void checkmemory()
    {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
    }

    // -----------------------------------------------------

    public void changestatus(int newstatus)
    {
        // force le rafraichissement de l'épaisseur du cut
        Misc.initcutout();

        // Moves to a state and builds its screen, after refreshing the cutout size. STATE_MENUNEW
        // redirects through a second call: without a track it goes to the list when gpx.ismenu()
        // is true and to the map otherwise. With a track inside a nested route it goes to the map,
        // so only the base route with a track shows the menu.
        if(newstatus == STATE_WALK)
        {
            status = newstatus;
            // gothere makes onMapReady restore the stored camera if the map is created afresh.
            carte.gothere = true;
            changeinstance(INST_MAP);
            return;
        }

        if(newstatus == STATE_MENUNEW)
        {
            status = newstatus;

            carte.memopoint();
            if(gpx.hastrack() == false)
            {
                if(gpx.ismenu() == true)
                    changestatus(STATE_LISTPOIWALK);
                else
                    changestatus(STATE_WALK);
            }
            else
            {
                if (rootgpx > 0)
                     changestatus(STATE_WALK);
                else
                    changeinstance(INST_MENUNEW);
            }
            return;
        }

        // The list is built before the screen; when it is null an alert shows and no new screen is
        // built.
        if(newstatus == STATE_LISTPOIWALK)
        {
            status = newstatus;
            carte.memopoint();
            liste = gpx.listpoi(true, null,true);
            if(liste == null)
            {
                Alert.alertesimple(activity.getResources().getString(R.string.txt_avis3), activity.getResources().getString(R.string.txt_avis7));
                return;
            }
            changeinstance(INST_POIVIEW2);
            return;
        }

        // currentwpt is cleared so changeinstance fills it from nearwpt, which the list handler
        // set.
        if(newstatus == STATE_POIWALKFROMLIST)
        {
            currentwpt = null;
            status = newstatus;
            changeinstance(INST_POIVIEW);
            return;
        }

        if(newstatus == STATE_RELIEF)
        {
            status = newstatus;
            carte.memopoint();
            changeinstance(INST_RELIEF);
            return;
        }

        // Reached from loadgpxthread after a route load: the base route shows the intro screen, a
        // nested one the menu.
        if(newstatus == STATE_MENUWALK)
        {
            status = newstatus;
            carte.memopoint();
            if(rootgpx == 0)
                changeinstance(INST_INTRO);
            else
                changeinstance(INST_MENUNEW);
            return;
        }

        // These POI states share one screen. changeinstance takes the waypoint from nearwpt for
        // STATE_POIWALK and shows the credits waypoint for STATE_POI and STATE_POIRECORD.
        if((newstatus == STATE_POI) || (newstatus == STATE_POIRECORD) || (newstatus == STATE_POIWALK))
        {
            currentwpt = null;
            status = newstatus;
            changeinstance(INST_POIVIEW);
            return;
        }

        if(newstatus == STATE_POIWALKFROMRELIEF)
        {
            currentwpt = null;
            status = newstatus;
            changeinstance(INST_POIVIEW);
            return;
        }
    }

    // -------------------------------------------------------------------------------------

    private void showprogressbar()
    {
        // Adds the large spinner only once: a second call finds it by id and returns, so show and
        // hide calls need not be paired.
        ProgressBar mSpinner = (ProgressBar)mainview.findViewById(R.id.progressbar);
        if(mSpinner != null)
            return;

        mSpinner = new ProgressBar(activity,null,android.R.attr.progressBarStyleLarge);
        mSpinner.setId(R.id.progressbar);
        MiscView.placeview(mSpinner,new MiscRect(-1,-1,Misc.givesize(100),Misc.givesize(100)));
        mainview.addView(mSpinner);
    }

    private void hideprogressbar()
    {
        ProgressBar spinner = (ProgressBar)mainview.findViewById(R.id.progressbar);
        if(spinner != null)
            mainview.removeView(spinner);
    }

    /**
     * Removes the spinner and every child of mainview after the first, then shows or hides the map
     * container.
     */
    private void clearcontainer(boolean show)
    {
        hideprogressbar();

        while(mainview.getChildCount() > 1)
        {
            mainview.removeViewAt(1);
        }
        if(show == true)
            ((RelativeLayout)findViewById(R.id.relativemap)).setVisibility(View.VISIBLE);
        else
            ((RelativeLayout)findViewById(R.id.relativemap)).setVisibility(View.GONE);
    }

    // ------------------------ initialisation instance ---------------------------------

    public void changeinstance(int newinstance)
    {
        // Rebuilds mainview for the given screen. With neither route nor game loaded, it only
        // makes sure the map fragment exists and requests it asynchronously, then leaves the
        // container empty with the map hidden; onMapReady follows. Otherwise each case clears the
        // container and adds its content and bottom bar, and most animate in from the previous
        // state that ScreenAppear.initprevious saved.
        oldinstance = instance;
        instance = newinstance;

        optimmemory();

        showprogressbar();    // au cas où map ou noir

        if((gpx.isempty()) && (game.isempty()))
        {
            if(carte.ismaploaded() == false)
            {
                carte.createMapFragment(R.id.googlemap);
                carte.mapFragment.getMapAsync(activity);
            }

            carte.view = mainview;
            clearcontainer(false);
            return;
        }

        Common.setparams(mainview,gpx,game);
        Common.setfonts(FONTS);

        switch(instance)
        {
            case INST_MAP:
                ScreenAppear.initprevious(mainview);

                clearcontainer(true);
                gpx.preparemarkers();
                carte.resettrace(true);

                bottombar();

                ScreenAppear.doanim("fade",mainview);
                break;

            case INST_POIVIEW:                // affichage point
                restorebright();
                Waypoint wpt;
                // For the walking POI states the waypoint comes from nearwpt, or from
                // gpx.memopoint() when that is null, as after a marker click or the line button.
                // Every other state shows the credits waypoint.
                if(status == STATE_POIWALK || status == STATE_POIWALKFROMLIST || status == STATE_POIWALKFROMRELIEF)
                {
                    wpt = nearwpt;      // depuis carte
                    if(wpt == null)
                        wpt = gpx.memopoint();

                    currentwpt = wpt;
                    memonearwpt = wpt;
                    pointdejavu = true;

                    // A waypoint with an immediate route opens that route at once instead of
                    // showing its page.
                    if(wpt.immediategpx() != null)
                    {
                        launchothergpx(null);
                        return;
                    }
                }
                else   // crédits
                {
                    wpt = gpx.existpoi(CREDITS);
                }

                ScreenAppear.initprevious(mainview);
                clearcontainer(false);
                if(wpt != null)
                    common.viewpoint(wpt);

                bottombar();
                ScreenAppear.doanim("fade",mainview);
                break;

            case INST_POIVIEW2:          // affichage liste
                restorebright();
                initlistdialog();
                bottombar();
                break;

            case INST_RELIEF:                        // affichage relief
                restorebright();
                showrelief(0f,0,true);
                bottombar();
                break;

            case INST_MENUNEW:
                initintromenunew();
                break;

            case INST_INTRO:
                restorebright();
                initintrowalk();
                break;

            default:
                break;
        }
    }

    // ---------------------------------- Location --------------------------------------------

    @Override
    public void onLocationChanged(Location location)
    {
        // Each fix from the fused provider is stored and processed in updateUI.
        mCurrentLocation = location;
        updateUI(mCurrentLocation);
    }

    /**
     * Returns null when neither fine nor coarse location is granted; otherwise it returns the
     * fused provider's last known fix, which can itself be null.
     */
    private Location givelastlocation()
    {
        Location lastLocation = null;

        if( ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED )
        {
            return (null);
        }

        lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        return(lastLocation);
    }

    //---------------------------------------------------------

    private void updateUI(Location location)
    {
        // Processes each fix in order: compass and Waypoint.currentlocation, walk progress with an
        // optional sound, eco dimming, camera follow, then nearby-POI alerts, which may change
        // status and the screen. Null fixes are ignored.
        if(location == null)
            return;

        compass.setlocation(location);

        Waypoint.currentlocation = location;

        if(walk != null)
        {
            if (status == STATE_WALK)
            {
                if(walk.update(gpx,location.getLatitude(),location.getLongitude()))
                {
                    if (Common.options.alertloin == true)
                        Misc.lanceson("ajout.mp3", true);

                }
            }
        }

        // ----- EcoMode
        if ((status == STATE_WALK) && (Game.isrunning() == false) && ((System.currentTimeMillis() - lastusertouch) > DELAY_DIM) && Common.options.modeeco)
        {
            long delta = System.currentTimeMillis() - lastusertouch;
            brightnessinstant = LOWBRIGHT;
            // Brightness falls linearly from brightnessori at DELAY_DIM to LOWBRIGHT at twice
            // DELAY_DIM after the last touch. Example with brightnessori 80: 22.5 s after the
            // touch gives (70 * 7500) / 15000 + 10 = 45 percent, and from 30 s on it stays at 10.
            if(delta < (2*DELAY_DIM))
                brightnessinstant = (int) (((brightnessori - LOWBRIGHT) * (2*DELAY_DIM - delta))/DELAY_DIM+LOWBRIGHT);

            android.view.WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.screenBrightness = (float) brightnessinstant / 100;
            getWindow().setAttributes(layoutParams);
        }

        // ----- FollowGPS
        if(gpx != null && gpx.isreadytouse() && gpx.hastrack() && carte.campos != null && Common.options.followgps == true && status == STATE_WALK)
        {
            // Follows the user once DELAY_ACT has passed since the last gesture, keeping the
            // stored zoom and the current tilt and bearing. As this block only runs in STATE_WALK,
            // the camera recentres on every such fix whether or not the point is already visible.
            long delta = System.currentTimeMillis() - lastuserinteract;
            if(delta > DELAY_ACT)
            {
                VisibleRegion visibleRegion = carte.gmap.getProjection().getVisibleRegion();
                LatLngBounds bounds = visibleRegion.latLngBounds;
                LatLng newlatlng = new LatLng(location.getLatitude(), location.getLongitude());
                if(!bounds.contains(newlatlng) || status == STATE_WALK)
                {
                    CameraPosition camera = carte.gmap.getCameraPosition();
                    CameraPosition finalcam = new CameraPosition(newlatlng,carte.campos.zoom,camera.tilt,camera.bearing);
                    carte.gmap.moveCamera(CameraUpdateFactory.newCameraPosition(finalcam));
                }
            }
        }

        // ------ AlertPOI
        if(status == STATE_WALK)
        {
            // POI alert on the map. It needs a loaded map, the poiauto option, no running or
            // pending game and a track. A waypoint returned by gpx.nearpoint with radius 35 that
            // differs from nearwpt switches to STATE_POIWALK and opens at once if the app is
            // visible; otherwise pointdejavu is cleared and onResume opens it.
            if(carte.ismaploaded() == false)
               return;

            if(Common.options.poiauto == false)
                return;

            if(Game.isrunning())
                return;

            if(game.existgame())
                return;

            if(gpx.hastrack() == false)
                return;

            Waypoint wpt = gpx.nearpoint(location,35);
            if(wpt != null)
            {
                if(wpt == nearwpt)  // POI déjà signalé
                    return;

                carte.memopoint();
                nearwpt = wpt;
                currentwpt = nearwpt;
                status = STATE_POIWALK;
                if(Common.options.sonok == true)
                    Misc.lanceson("ajout.mp3", true);

                if(appvisible)
                {
                    changeinstance(INST_POIVIEW);
                    nearwpt.alreadyseen = true;
                }
                else
                    pointdejavu = false;
            }
            return;
        }
        // While a POI page is open, a different nearby waypoint replaces it. Otherwise the page
        // closes once the distance to the shown waypoint exceeds 70, twice the radius used to open
        // it, so small GPS jitter near the edge does not close and reopen it.
        if(status == STATE_POIWALK)
        {
            if(nearwpt == null)
                return;

            if(Game.isrunning())
                return;

            if(game.existgame())
                return;

            if(gpx.hastrack() == false)
                return;

            Waypoint wpt = gpx.nearpoint(location,35);
            if((wpt != null) && (wpt != nearwpt))
            {
                nearwpt = wpt;
                currentwpt = nearwpt;

                if(Common.options.sonok == true)
                    Misc.lanceson("ajout.mp3", true);

                if(appvisible)
                {
                    changeinstance(INST_POIVIEW);
                    nearwpt.alreadyseen = true;
                }
                else
                    pointdejavu = false;

                return;
            }

            // ------ AlertPOI distance
            if(nearwpt.distance(location) > 70)
            {
                common.closeviewpoi();
                changestatus(STATE_WALK);
            }
            return;
        }
    }

    // -------------------------------------------------------------------------------------------

    private void updateCamera(float bearing)
    {
        // Keeps target, zoom and tilt and replaces only the bearing; moveCamera applies it at
        // once, without animation.
        CameraPosition oldPos = carte.gmap.getCameraPosition();

        CameraPosition pos = CameraPosition.builder(oldPos).bearing(bearing).build();
        carte.gmap.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
    }

    // -------------------------------------------------------------------------------

    //création du GoogleAPIClient
    protected synchronized void buildGoogleApiClient()
    {
        // Registers this activity for connection results; onConnected then starts location
        // updates.
        mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
    }

    //------------------------------ Services Google -----------------------------------------

    private boolean isGooglePlayServicesAvailable()
    {
        GoogleApiAvailability gpsAvailability = GoogleApiAvailability.getInstance();
        int isAvailable = gpsAvailability.isGooglePlayServicesAvailable(this);
        if (isAvailable == ConnectionResult.SUCCESS)
            return (true);

        return (false);
    }

    /**
     * Shows the Play services error dialog only for errors the user can resolve; for any other
     * error nothing happens here.
     */
    private void acquireGooglePlayServices()
    {
        GoogleApiAvailability mApi = GoogleApiAvailability.getInstance();
        int status = mApi.isGooglePlayServicesAvailable(this);
        if(mApi.isUserResolvableError(status))
        {
            showGooglePlayServicesAvailabilityErrorDialog(status);
        }
    }

    void showGooglePlayServicesAvailabilityErrorDialog(int connectionStatusCode)
    {
        GoogleApiAvailability.getInstance().getErrorDialog(this, connectionStatusCode, REQUEST_GOOGLE_PLAY_SERVICES).show();
    }

    // ------------------------------ onActivityResult -----------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            // After the Play services dialog, success reruns suiteoncreate and anything else
            // quits.
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode == RESULT_OK)
                {
                    suiteoncreate();
                }
                else
                {
                    Alert.alerte(activity.getResources().getString(R.string.txt_avis3), activity.getResources().getString(R.string.txt_main11), 1, new ParamRunnable(null)
                    {
                        public void run()
                        {
                            MainActivity.this.finish();
                            System.exit(0);
                        }
                    }, null);
                }
                break;

            // Request 10000 returns from a POI view to the screen that opened it, the same way
            // backarrow does.
            case 10000:
                if(status == STATE_POIWALK)
                {
                    common.closeviewpoi();
                    status = STATE_WALK;
                    carte.gothere = true;
                    changeinstance(INST_MAP);
                    return;
                }
                if(status == STATE_POIWALKFROMLIST)
                {
                    common.closeviewpoi();
                    status = STATE_LISTPOIWALK;
                    changeinstance(INST_POIVIEW2);
                    return;
                }
                if(status == STATE_POIWALKFROMRELIEF)
                {
                    common.closeviewpoi();
                    status = STATE_RELIEF;
                    changeinstance(INST_RELIEF);
                    return;
                }
                break;

            case 2000:       // retour Vuforia
                if(resultCode == RESULT_OK)
                {
                 // The detected value is stored as the game's input in slot 0 before the game
                 // resumes; other result codes do nothing here.
                 Game.setsaisie(data.getStringExtra("Vuforia_detect"),0);
                 game.goon(null);
                }
                break;
        }
    }

    // --------------------------------------------------------------------------------------

    private void playgame()
    {
        // Starts whatever the loaded content needs. A game with a first sequence and no track
        // wants portrait when isphoneformat() is true and landscape otherwise; everything else
        // wants portrait. A wrong rotation requests the right one and returns, so the start relies
        // on playgame running again from onConfigurationChanged. Then it selects a route when
        // nothing is loaded, starts a trackless game, or shows the map or list.
        if ((gpx.hastrack() == false) && (game != null) && (game.isempty() == false) && game.hasfirstsequence())
        {
            if(game.isphoneformat())
            {
                int orientation = Misc.activity.getWindowManager().getDefaultDisplay().getRotation();
                if ((orientation == Surface.ROTATION_90) || (orientation == Surface.ROTATION_270))
                {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    return;
                }
            }
            else
            {
                int orientation = Misc.activity.getWindowManager().getDefaultDisplay().getRotation();
                if((orientation == Surface.ROTATION_0) || (orientation == Surface.ROTATION_180))
                {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    return;
                }
            }
        }
        else
        {
            int orientation = Misc.activity.getWindowManager().getDefaultDisplay().getRotation();
            if((orientation == Surface.ROTATION_90) || (orientation == Surface.ROTATION_270))
            {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                return;
            }
        }

        if ((gpx.isempty()) && (game.isempty()))
        {
            ScreenAppear.initprevious(mainview);
            runspecific();
            return;
        }

        // --- démarrage invisible
        if ((gpx.hastrack() == false) && (game != null) && (game.isempty() == false))
        {
            // Trackless start: status becomes STATE_WALK under the game, which then runs its init
            // sequence or, failing that, its first sequence.
            changestatus(STATE_WALK);
            if(game.hasinitsequence())
                game.initial();
            else if(game.hasfirstsequence())
                game.run(null,false);
            return;
        }

        // --- démarrage visible
        removebackgroundgame();
        // Visible start: any game frame is removed first, then the list or the map is shown.
        if (gpx.ismenu() == true)
            changestatus(STATE_LISTPOIWALK);
        else
            changestatus(STATE_WALK);
        return;
    }

    /**
     * Ends the intro: with a track it shows the menu, otherwise it calls playgame. playdone stops
     * the tap and the timer from both doing so.
     */
    private void play()
    {
        if(playdone)
            return;

        playdone = true;

        if(gpx.hastrack())
            changeinstance(INST_MENUNEW);
        else
            playgame();
    }

    /**
     * Shows the intro only when background.jpg or logo.png exists or Misc.getlanguage returns text
     * for the route's company. Otherwise it plays at once. The intro ends on a tap anywhere on
     * mainview or after 3 seconds.
     */
    private void initintrowalk()
    {
        playdone = false;
        String card = Misc.getlanguage(choosenparcours.getcompany(),null);

        if( ! (   Misc.existfile("background.jpg")
                || Misc.existfile("logo.png")
                || (! card.isEmpty())
            ) )
        {
            play();
            return;
        }

        if(generic == true)
            ScreenAppear.initprevious(mainview);

        clearcontainer(false);
        mainview.setBackgroundColor(Color.WHITE);

        common.initintrowalk(card,TEXTINTROSIZE);
        mainview.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            play();
            }
        });

        playhandler = new Handler();
        playhandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                play();
            }
        },3000);

        if(generic == true)
            ScreenAppear.doanim("right", mainview);
    }

    // --------------------------- singlepage ----------------------------------------------

    private void initintromenunew()
    {
        // Menu with the three image buttons that common.initintromenunew lays out. Route opens the
        // map with nearwpt cleared, poi opens the list, and relief opens the profile only when
        // there is a track.
        mainview.setBackgroundColor(Color.WHITE);

        ScreenAppear.initprevious(mainview);
        clearcontainer(false);

        common.initintromenunew();
        ImageView parcours = (ImageView)mainview.findViewById(R.id.parcours);
        parcours.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                nearwpt = null;
                activity.changestatus(STATE_WALK);
            }
        });

        ImageView poi = (ImageView)mainview.findViewById(R.id.poi);
        poi.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                activity.changestatus(STATE_LISTPOIWALK);
            }
        });

        ImageView relief = (ImageView)mainview.findViewById(R.id.relief);
        relief.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(gpx.hastrack())
                    activity.changestatus(STATE_RELIEF);
            }
        });

        bottombar();
        ScreenAppear.doanim("fade", mainview);
        return;
    }

    // ----------------------------------------------------------------------------------

    private void initlistdialog()
    {
        // Shows the waypoint list. Menu routes use common.showmenu, whose cells carry an index
        // into gpx.poi as their tag. A cell whose waypoint has an immediate route and a CODE@ load
        // name opens that route; the others open the POI page. Other routes get a ListView over
        // liste.
        mainview.setBackgroundColor(Color.WHITE);

        ScreenAppear.initprevious(mainview);

        clearcontainer(false);

        if(gpx.ismenu())
        {
            common.showmenu(new ParamRunnable(null)
            {
                @Override
                public void run()
                {
                    View cellule = (View)param;
                    nearwpt = gpx.poi[(int)cellule.getTag()];
                    currentwpt = nearwpt;

                    // wpt enable
                    if((nearwpt.immediategpx() != null) && (nearwpt.toloadgpx() != null) && (nearwpt.toloadgpx().startsWith("CODE@")))
                    {
                        launchothergpx(null);
                    }
                    else
                    {
                        status = STATE_POIWALKFROMLIST;
                        changeinstance(INST_POIVIEW);
                    }
                }
            });

            ScreenAppear.doanim("fade", mainview);
            return;
        }

        // Fits between the status bar and the bottom bar: on a 1920 px screen with a 48 px status
        // bar the list is 1920 - 128 - 48 = 1744 px high.
        MiscRect view = new MiscRect(0,Misc.statusbar,Misc.width,Misc.height - Misc.height/15 - Misc.statusbar);
        ListView lv = MiscView.initlv(view);

        mainview.addView(lv);
        lv.setAdapter(new ListAdapter(activity, liste));

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int itemchoisi, long arg3)
            {
                popup.itemchoisi = itemchoisi;

                boolean found = false;
                Waypoint wpt = (Waypoint)liste[itemchoisi].obj;
                if(gpx.nbsegs() > 1)
                {
                    int nbl = 0;

                    loop:
                    for(int k1 = 0;k1 < gpx.trk.length;k1++)
                    {
                        if((gpx.trk[k1].seg == null) || (gpx.trk[k1].seg.length < 1))
                            continue;

                        for(int k2 = 0;k2 < gpx.trk[k1].seg.length;k2++)
                        {
                            if((gpx.trk[k1].seg[k2].wpt == null) || (gpx.trk[k1].seg[k2].wpt.length <= 0))
                                continue;

                        if(gpx.trk[k1].seg[k2].wpt[0] == wpt)
                           {
                             found = true;
                             break loop;
                           }
                        nbl += 1;
                       }
                    }

                    if(found)
                    {
                        gpx.selectedline = nbl;
                        changestatus(STATE_WALK);
                        return;
                    }
                }

                nearwpt = (Waypoint)liste[itemchoisi].obj;
                currentwpt = nearwpt;

                status = STATE_POIWALKFROMLIST;
                changeinstance(INST_POIVIEW);
            }
        });

        ScreenAppear.doanim("fade", mainview);
    }

    //-----------------------------------------------------------------

    private void showrelief(float scale,float y,boolean init)
    {
        // Draws the relief profile. init builds the scroll and image views and configures profil.
        // Every call then redraws at scale and, when show returns true, scrolls so the pinch focus
        // y keeps its place, using the scale from before the redraw. The first call, with scale 0,
        // also installs the touch listener that opens the waypoint under a tap.
        Location location = givelastlocation();

        if(init)
        {
            ScreenAppear.initprevious(mainview);
            clearcontainer(false);

            MiscRect view = new MiscRect(0,0,Misc.width,Misc.height - Misc.height/15);
            ScrollView sv = MiscView.initsv(view);
            sv.setId(R.id.scroll);

            mainview.addView(sv);

            view = new MiscRect(Misc.givesize(10),Misc.givesize(10),Misc.width - Misc.givesize(20),Misc.height - Misc.height/15 - Misc.givesize(20));
            ImageView iv = MiscView.initiv(null, view);
            iv.setId(R.id.relief);

            sv.addView(iv);

            profil.setscroll(sv);
            profil.setBackgroundcolor(Color_Beige);
            profil.setiv(iv);
            profil.setrotate(true);

            profil.setlh(Misc.width - Misc.givesize(20),Misc.height - Misc.height/15 - Misc.givesize(20));
        }
        float memoscale = profil.getcurrentscale();

        if(profil.show(scale,gpx,location))
        {
            profil.scroll(scale,y,memoscale);
        }

        ScreenAppear.doanim("fade", mainview);

        if(scale == 0f)
        {
            ImageView iv1 = (ImageView)mainview.findViewById(R.id.relief);
            iv1.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    if((v.getId() == R.id.relief) && (event.getAction() == MotionEvent.ACTION_DOWN))
                    {
                        Waypoint wpt = profil.getPOI(gpx,(int)event.getX(),(int)event.getY());
                        if(wpt != null)
                        {
                            nearwpt = wpt;
                            currentwpt = nearwpt;
                            status = STATE_POIWALKFROMRELIEF;
                            changeinstance(INST_POIVIEW);
                        }
                    }
                    // Returning false does not consume the event, so the scroll view still handles
                    // drags.
                    return (false);
                }
            });
        }
    }

    // ---------------- bottombar --------------------------------------------------------------

    private void bottombar()
    {
        // Builds the bottom bar below the shrunk map container. It has four equal slots separated
        // by white lines, each filled by the first matching rule or left empty. On a 1080 x 1920
        // screen the bar is 128 px high and the slots 270 px wide, with icons 64 px high starting
        // 32 px down.
        MiscRect pos = new MiscRect(0,0,Misc.width,Misc.height - Misc.height/15);
        MiscView.placeview((RelativeLayout)findViewById(R.id.relativemap),pos);

        FrameLayout bottombar = MiscView.initv(new MiscRect(0,-2,Misc.width,Misc.height/15));
        bottombar.setId(R.id.bottombar);
        bottombar.setBackgroundColor(activity.getResources().getColor(R.color.vertRS));
        mainview.addView(bottombar);

        FrameLayout sep = MiscView.initv(new MiscRect(Misc.width/4,Misc.height/60,1,Misc.height/30));
        sep.setBackgroundColor(Color.WHITE);
        bottombar.addView(sep);

        sep = MiscView.initv(new MiscRect(Misc.width*2/4,Misc.height/60,1,Misc.height/30));
        sep.setBackgroundColor(Color.WHITE);
        bottombar.addView(sep);

        sep = MiscView.initv(new MiscRect(Misc.width*3/4,Misc.height/60,1,Misc.height/30));
        sep.setBackgroundColor(Color.WHITE);
        bottombar.addView(sep);

        //-----------------------------
        ImageView ivbottomleft = MiscView.initiv(null,new MiscRect(0,Misc.height/60,Misc.width/4,Misc.height/30));
        ivbottomleft.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ivbottomleft.setColorFilter(Color.WHITE);
        bottombar.addView(ivbottomleft);
        // Settings - Back
        if((((instance == INST_MENUNEW) && gpx.hastrack()) || ((instance == INST_MAP) && (gpx.hastrack() == false)) || ((instance == INST_POIVIEW2) && (gpx.hastrack() == false))) && (rootgpx == 0))
        {
         // Left slot: settings on the top-level screens of the base route, meaning the menu with a
         // track, or the map or list without one. Everywhere else it is a back button running
         // backarrow(false), whose result is ignored, so this button never opens the quit dialog.
         ivbottomleft.setImageDrawable(getResources().getDrawable(R.drawable.ic_settings));
         ivbottomleft.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
                common.popupsettings();
            }
         });
        }
        else
        {
            ivbottomleft.setImageDrawable(getResources().getDrawable(R.drawable.ic_back));
            ivbottomleft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    backarrow(false);
                }
            });
        }

        //-----------------------------

        ImageView ivbottommid1 = MiscView.initiv(null,new MiscRect(Misc.width/4,Misc.height/60,Misc.width/4,Misc.height/30));
        ivbottommid1.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Second slot, first match only: route info on the map, list or relief of a base route
        // with a track. On a map with several segments and a selected line, it opens the page of
        // that line's first waypoint. Otherwise it offers the list or map toggles.
        ivbottommid1.setColorFilter(Color.WHITE);
        // Infos - Ligne - Liste - Carte
        if(((instance == INST_MAP) || (instance == INST_POIVIEW2) || (instance == INST_RELIEF)) && gpx.hastrack() && (rootgpx == 0))
        {
            bottombar.addView(ivbottommid1);
            ivbottommid1.setImageDrawable(getResources().getDrawable(R.drawable.ic_mentions));
            ivbottommid1.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    common.popupinfo(givelastlocation(),gpx);
                }
            });
        }
        else if((instance == INST_MAP) && (gpx.nbsegs() > 1) && (gpx.selectedline != -1))
        {
            bottombar.addView(ivbottommid1);
            ivbottommid1.setImageDrawable(getResources().getDrawable(R.drawable.ic_mentions));
            ivbottommid1.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // nearwpt is cleared so changeinstance falls back to gpx.memopoint(), after
                    // gpx.memo has been set to the line's first waypoint.
                    nearwpt = null;
                    gpx.memo = gpx.givelineselected().wpt[0];
                    carte.memopoint();
                    status = STATE_POIWALK;
                    changeinstance(INST_POIVIEW);
                }
            });
        }
        else if((simplebottombar == false) && (instance == INST_MAP) && (game.isempty()) && ((gpx.hastrack() == false) || (rootgpx > 0)))
        {
            bottombar.addView(ivbottommid1);
            ivbottommid1.setImageDrawable(getResources().getDrawable(R.drawable.ic_list));
            ivbottommid1.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    changestatus(STATE_LISTPOIWALK);
                }
            });
        }
        else if((instance == INST_POIVIEW2) && gpx.ismenu() == false)
        {
            bottombar.addView(ivbottommid1);
            ivbottommid1.setImageDrawable(getResources().getDrawable(R.drawable.ic_map));
            ivbottommid1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    changestatus(STATE_WALK);
                }
            });
        }
        else if((instance == INST_POIVIEW2) && gpx.hastrack() && (rootgpx > 0))
        {
            bottombar.addView(ivbottommid1);
            ivbottommid1.setImageDrawable(getResources().getDrawable(R.drawable.ic_map));
            ivbottommid1.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    changestatus(STATE_WALK);
                }
            });
        }

        //-----------------------------

        ImageView ivbottommid2 = MiscView.initiv(null,new MiscRect(Misc.width*2/4,Misc.height/60,Misc.width/4,Misc.height/30));
        ivbottommid2.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ivbottommid2.setColorFilter(Color.WHITE);

        if((simplebottombar == false) && (gpx.hastrack()))
        {
            if((instance == INST_MAP) || (instance == INST_POIVIEW2))
            {
                if((rootgpx > 0) && ((gpx.nbsegs() == 1) || (gpx.selectedline != -1)))
                {
                    bottombar.addView(ivbottommid2);
                    ivbottommid2.setImageDrawable(getResources().getDrawable(R.drawable.ic_relief));
                    ivbottommid2.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            changestatus(STATE_RELIEF);
                        }
                    });
                }
            }
        }

        //-----------------------------

        ImageView ivbottomright = MiscView.initiv(null,new MiscRect(Misc.width*3/4,Misc.height/60,Misc.width/4,Misc.height/30));
        ivbottomright.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ivbottomright.setColorFilter(Color.WHITE);
        // Right slot: credits on the top-level base screens when a credits waypoint exists. On a
        // POI page with its own route it opens that route, and the same action is bound to the
        // hasgpx image in the layout. On the list or map it offers filters when the route has any.
        if((((instance == INST_MENUNEW) && (gpx.hastrack())) || ((instance == INST_MAP) && (gpx.hastrack() == false))) && (gpx.existpoi(CREDITS) != null) && (rootgpx == 0))
        {
            bottombar.addView(ivbottomright);
            ivbottomright.setImageDrawable(getResources().getDrawable(R.drawable.ic_link));
            ivbottomright.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                currentwpt = null;
                status = STATE_CREDITS;
                changeinstance(INST_POIVIEW);
                }
            });
        }
        else if(instance == INST_POIVIEW && currentwpt != null && currentwpt.hasgpx())
        {
            bottombar.addView(ivbottomright);
            ivbottomright.setImageDrawable(getResources().getDrawable(R.drawable.ic_visibility));
            ivbottomright.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    launchothergpx(null);
                }
            });
            ImageView ivcenter = (ImageView)findViewById(R.id.hasgpx);
            ivcenter.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    launchothergpx(null);
                }
            });
        }
        else if((instance == INST_POIVIEW2) || (instance == INST_MAP))
        {
            if(gpx.hasfilters())
            {
                bottombar.addView(ivbottomright);
                ivbottomright.setImageDrawable(getResources().getDrawable(R.drawable.ic_sort));
                ivbottomright.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        managefilters();
                    }
                });
            }
        }
    }

    // --------------------------------------------------------------------------------------

    private void managefilters()
    {
        // After the filter popup closes, the map is rebuilt or the list recomputed. If the filters
        // leave no entries, the alert shows and the popup opens again.
        common.popupfilters(new Runnable()
        {
            @Override
            public void run()
            {
                if(instance == INST_MAP)  // en mode carte
                    changeinstance(INST_MAP);
                else
                {
                    liste = gpx.listpoi(true, null, true);
                    if (liste == null)
                    {
                        Alert.alertesimple(activity.getResources().getString(R.string.txt_avis3), activity.getResources().getString(R.string.txt_avis7));
                        managefilters();
                        return;
                    }
                    changeinstance(INST_POIVIEW2);
                }
            }
        });
    }

    // ------------------- save load preferences --------------------------------------------------------------

    private void savepreferences(boolean destroy)
    {
        // Writes state to the default shared preferences, but only once initfragment has created
        // mLocationRequest. Destroy is always written, and with destroy set nothing else is.
        // Camera values need a known camera position, and memopoint runs first so carte.lat, lng
        // and zoom match the current view.
        if((mLocationRequest == null))
            return;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.activity.getBaseContext());
        sharedPreferences.edit().putBoolean("Destroy",destroy).apply();
        if(destroy)
            return;

        sharedPreferences.edit().putInt("Status",status).apply();
        sharedPreferences.edit().putString("GPXname",gpx.filename).apply();
        if((carte == null) ||(carte.campos == null))
            return;
        carte.memopoint();
        sharedPreferences.edit().putFloat("Latitude",(float)carte.lat).apply();
        sharedPreferences.edit().putFloat("Longitude",(float)carte.lng).apply();
        sharedPreferences.edit().putFloat("Zoom",(float)carte.zoom).apply();
        sharedPreferences.edit().putInt("ModeCarte",carte.mode_carte).apply();
        sharedPreferences.edit().putBoolean("Zoomon", carte.zoomon).apply();
        return;
    }

    /**
     * Restores the stored camera and map mode; a stored latitude of 0 counts as nothing stored.
     * status is forced to STATE_EDIT, then the map screen is built and runspecific starts route
     * selection.
     */
    private void loadpreferences()
    {
        if((mLocationRequest == null))
            return;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.activity.getBaseContext());
        // ------------ stoppé
        status = STATE_EDIT;
        if(sharedPreferences.getFloat("Latitude",0f) != 0)
        {
            // gothere makes onMapReady move to these values instead of the default position.
            carte.gothere = true;
            carte.lat = sharedPreferences.getFloat("Latitude",0f);
            carte.lng = sharedPreferences.getFloat("Longitude",0f);
            carte.zoom = sharedPreferences.getFloat("Zoom",0f);
        }
        carte.mode_carte = sharedPreferences.getInt("ModeCarte",0);

        changeinstance(INST_MAP);

        runspecific();
    }

    //--------------------------------------------

    protected void onStart() {
        // Restarts the compass and reconnects the location client if it is not connected.
        super.onStart();
        compass.start();
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected() == false)
            mGoogleApiClient.connect();
    }

    /**
     * Reopens a POI that was found while the app was hidden.
     */
    protected void onResume()
    {
        super.onResume();
        compass.start();
        appvisible = true;
        if((status == STATE_POIWALK) && (pointdejavu == false))
           changeinstance(INST_POIVIEW);
    }

    /**
     * Stops the compass and returns to system brightness while the app is hidden.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        compass.stop();
        restorebright();
        appvisible = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        compass.stop();
        appvisible = false;

        // State is saved on every stop, so a later end of the process still finds the last camera
        // and route.
        savepreferences(false);
    }

    /**
     * Only the Destroy flag is written here; savepreferences(true) writes nothing else.
     */
    protected void onDestroy()
    {
        savepreferences(true);
        super.onDestroy();

        if(mGoogleApiClient != null && mGoogleApiClient.isConnected())
            mGoogleApiClient.disconnect();
    }

    /**
     * Starts streamed fixes with mLocationRequest when a location permission is held; without one,
     * no updates are requested.
     */
    @Override
    public void onConnected(Bundle bundle)
    {
        if( ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }

        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i)
    {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
    }

    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // --------------------------------- Permission GPS -----------------------------------------

    @AfterPermissionGranted(REQUEST_PERMISSION_GPS)
    private void checkGPS()
    {
        // After a grant, EasyPermissions calls this again through the annotation, which then
        // reaches initfragment.
        if(EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION))
        {
            initfragment();
            return;
        }

        EasyPermissions.requestPermissions(this, activity.getResources().getString(R.string.rsc_req2), REQUEST_PERMISSION_GPS, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    // --------------------------------- Permission CAMERA --------------------------------------------

    @AfterPermissionGranted(REQUEST_PERMISSION_CAMERA)
    private void checkCamera()
    {
        // Camera, microphone and storage are checked as a chain, each step requesting its
        // permission or moving on to the next; the last step runs Game.checkcameraback. A denial
        // ends the chain with the toast from onPermissionsDenied.
        if(EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA))
        {
            checkMicro();
            return;
        }

        EasyPermissions.requestPermissions(this, activity.getResources().getString(R.string.rsc_req3), REQUEST_PERMISSION_CAMERA, Manifest.permission.CAMERA);
    }

    // --------------------------------- Permission MICRO --------------------------------------------

    @AfterPermissionGranted(REQUEST_PERMISSION_MICRO)
    private void checkMicro()
    {
        if(EasyPermissions.hasPermissions(this, Manifest.permission.RECORD_AUDIO))
        {
            checkFile();
            return;
        }

        EasyPermissions.requestPermissions(this, activity.getResources().getString(R.string.rsc_req4), REQUEST_PERMISSION_MICRO, Manifest.permission.RECORD_AUDIO);
    }

    //------------------------------------------------------------------------------------------

    @AfterPermissionGranted(REQUEST_PERMISSION_FILE)
    private void checkFile()
    {
        if(EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            // The callback runs only when the game has set one.
            if(Game.checkcameraback != null)
                Game.checkcameraback.run();
            return;
        }

        EasyPermissions.requestPermissions(this, activity.getResources().getString(R.string.rsc_req1), REQUEST_PERMISSION_FILE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    // ---------------------------------- Permission Pedo --------------------------------------------

    @AfterPermissionGranted(REQUEST_PERMISSION_PEDO)
    private void checkPedo()
    {
        // Activity recognition permission; once it is held, Game.checkpedoback runs if set.
        if(EasyPermissions.hasPermissions(this, Manifest.permission.ACTIVITY_RECOGNITION))
        {
            if(Game.checkpedoback != null)
             Game.checkpedoback.run();
            return;
        }

        EasyPermissions.requestPermissions(this, activity.getResources().getString(R.string.rsc_req5), REQUEST_PERMISSION_PEDO, Manifest.permission.ACTIVITY_RECOGNITION);
    }

    //------------------------------------------------------------------------------------------

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode,permissions,grantResults,this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list)
    {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list)
    {
        // Denials only show the request code, e.g. "Denied 1006" for location; nothing is retried.
        CharSequence text = "Denied " + requestCode;
        Toast toast = Toast.makeText(MainActivity.activity.getApplicationContext(), text, Toast.LENGTH_LONG);
        toast.show();
        return;
    }

    //------------------------------- Zoom Gestion -----------------------------------------------
    private void createdetector()
    {
        // Pinch detection for the relief screen; dispatchTouchEvent feeds both detectors.
        gestureDetector = new GestureDetector(this,new GestureListener());
        mScaleDetector = new ScaleGestureDetector(this,new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                // Pinches only resize the relief. The factor accumulates and is clamped: 1.8 times
                // a step of 1.2 with a maximum of 2.0 becomes 2.0.
                if(status != STATE_RELIEF)
                    return (true);

                mScale *= detector.getScaleFactor();

                if(mScale < profil.getminscale())
                    mScale = profil.getminscale();
                if(mScale > profil.getmaxscale())
                    mScale = profil.getmaxscale();

                showrelief(mScale,detector.getFocusY(),false);
                return (true);
            }
        });
    }

    /**
     * Views always receive the event first. Outside the relief screen the return value is false;
     * on it the scale detector sees every event and the gesture detector's answer is returned.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        super.dispatchTouchEvent(ev);

        if(status != STATE_RELIEF)
            return (false);

        mScaleDetector.onTouchEvent(ev);
        return gestureDetector.onTouchEvent(ev);
    }

    /**
     * onDown returns true so the gesture detector keeps following the gesture; double taps are
     * consumed with no action.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            return (true);
        }

        @Override
        public boolean onDown(MotionEvent e)
        {
            return (true);
        }
    }

    // ------------------------ mapView --------------------------------------------------------

    public void onMapReady(GoogleMap googleMap)
    {
        // Takes the map: initialises Carte with the credits and scale view ids, registers the
        // listeners and restricts the map in walk state. The camera goes to the stored point when
        // gothere is set, else to the last fix or the fixed centre at zoom 4. The loaded callback
        // then finishes positioning in onMapLoaded.
        carte.gmap = googleMap;

        carte.initmap(R.id.credits,R.id.scale);

        googleMap.setMyLocationEnabled(true);
        googleMap.setOnCameraChangeListener(this);
        googleMap.setOnCameraMoveStartedListener(this);
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnMapClickListener(this);
        googleMap.setOnPolylineClickListener(this);

        if(MainActivity.status == STATE_WALK)
            carte.restrictedmode(true);
        else
            carte.restrictedmode(false);

        Location location = givelastlocation();
        MainActivity.mLastLocation = location;

        double lat;
        double lng;

        if(location == null)
        {
            lat = LAT_CENTRE;
            lng = LNG_CENTRE;
        }
        else
        {
            lat = location.getLatitude();
            lng = MainActivity.mLastLocation.getLongitude();
        }

        if(carte.gothere)
        {
            carte.restorepoint();
            carte.gothere = false;
        }
        else
        {
            carte.gotopoint(lat, lng, 4f, 0, 3);
        }

        carte.gmap.setOnMapLoadedCallback(this);
    }

    /**
     * In walk state a marker opens its waypoint page unless it is unknown, has no comment or has
     * typeinfo 1, where false leaves the map's default marker behaviour; typeinfo 9 with a link
     * runs it in the game. In other states the info window opens and the camera moves north by a
     * tenth of the visible latitude span, e.g. 0.002 degrees for a 0.02 span, so the marker sits
     * below the centre.
     */
    public boolean onMarkerClick(Marker marker)
    {
        if(status == STATE_WALK)
        {
            maxbright(true);
            Waypoint wpt = gpx.whichpoint(marker);
            if(wpt == null)
                return (false);

            if(wpt.hascomment() == false)
                return (false);

            if(wpt.typeinfo == 1)
                return (false);

            nearwpt = null;  // permet repasser sur même point

            if((wpt.typeinfo == 9) && (wpt.link != null))
            {
                game.runpoi(wpt);
                return (true);
            }
            carte.memopoint();
            changestatus(STATE_POIWALK);
            return (true);
        }

        if((status == STATE_EDIT) && (gpx.whichpoint(marker) == null))
            return (false);

        marker.showInfoWindow();

        LatLng newlatlng = marker.getPosition();

        VisibleRegion visibleRegion = carte.gmap.getProjection().getVisibleRegion();
        LatLngBounds latLngBounds = visibleRegion.latLngBounds;

        double dlat = latLngBounds.northeast.latitude - latLngBounds.southwest.latitude;

        carte.gotopoint(newlatlng.latitude + 0.1*dlat,newlatlng.longitude,carte.campos.zoom,600,1);

        return (true);
    }

    /**
     * Tapping the selected line again, or a polyline Carte does not know, clears the selection;
     * otherwise the tapped line becomes selected. The bottom bar and trace are rebuilt, since both
     * depend on the selection.
     */
    public void onPolylineClick(Polyline polyline)
    {
        int resu = carte.findpolyline(polyline);

        if(resu == -1)
        {
            gpx.selectedline = -1;
        }
        else
        {
            if(gpx.selectedline == resu)
                gpx.selectedline = -1;
            else
                gpx.selectedline = resu;
        }

        clearcontainer(true);
        bottombar();
        carte.resettrace(true);
    }

    /**
     * Finishes positioning by the value of carte.initmap. In case 3 it goes to the last fix at
     * zoom 12, or to the route's optimal view when a route is loaded; with no fix it alerts and
     * uses fixed coordinates, then registers again for the next load. In case 2 it records the
     * camera and redraws the trace when a route is loaded.
     */
    public void onMapLoaded()
    {
        switch(carte.initmap)
        {
            case 2:
                carte.campos = carte.gmap.getCameraPosition();

                if(gpx.filename == null)
                    return;

                carte.resettrace(true);
                break;

            case 3:
                Location location = givelastlocation();
                MainActivity.mLastLocation = location;

                double lat;
                double lng;

                float zoom = 12f;
                if(location == null)
                {
                    Alert.alertesimple(activity.getResources().getString(R.string.txt_avis3), activity.getResources().getString(R.string.txt_main10));
                    lat = 48.853;
                    lng = 2.350;
                }
                else
                {
                    lat = location.getLatitude();
                    lng = MainActivity.mLastLocation.getLongitude();

                    if((gpx.filename != null) && (gpx.optim != null))
                    {
                        lat = gpx.optim.optilat;
                        lng = gpx.optim.optilon;
                        zoom = gpx.optim.optizoom;
                    }
                }

                carte.gotopoint(lat, lng, zoom, 1500, 2);

                carte.gmap.setOnMapLoadedCallback(this);
                break;

            default:
                break;
        }
    }

    /**
     * Keeps the camera at or above the route's optimal zoom and, in map modes 3 to 5, on whole
     * zoom levels: 14.6 becomes 15. Each correction triggers this callback again, which then finds
     * nothing to correct.
     */
    public void onCameraChange(CameraPosition newcam)
    {
        carte.campos = newcam;

        if((gpx.optim != null) && (newcam.zoom < gpx.optim.optizoom))
            carte.gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(newcam.target, gpx.optim.optizoom));

        // ces modes de carte n'acceptent qu'un zoom entier
        if((carte.mode_carte == 3) || (carte.mode_carte == 4) || (carte.mode_carte == 5))
        {
            if((newcam.zoom % 1f) != 0f)
                carte.gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(newcam.target, Math.round(newcam.zoom)));
        }

        carte.redrawscale();
    }

    /**
     * User gestures and taps on the map's own controls brighten the screen and delay camera
     * follow. Moves started by this code, such as follow or gotopoint, do neither.
     */
    public void onCameraMoveStarted(int reason)
    {
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE)
        {
            maxbright(true);
            return;
        }

        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION)
        {
            maxbright(true);
            return;
        }
    }

    /**
     * A tap brightens the screen without delaying camera follow, and clears any selected line.
     */
    public void onMapClick(LatLng latLng)
    {
        maxbright(false);

        if(gpx.selectedline != -1)
        {
            gpx.selectedline = -1;
            clearcontainer(true);
            bottombar();
            carte.resettrace(true);
        }
    }

    // ------------- lancement loadparcours

    private void decrootgpx()
    {
        // Leaves one nested level: ends any game, pops namegpx and reloads the new top, or the
        // base route when the depth reaches 0 and the name stays null. A route with a map mode of
        // 0 or more has its tiles deleted and re-extracted. Example: depth 2 with [A, B] pops B
        // and reloads A as STATE_WALK.
        if(game.isempty() == false)
         game.forceend();

        rootgpx--;
        String namelower = null;

        if(rootgpx > 0)
        {
            namegpx.remove(namegpx.size()-1);
            namelower = namegpx.get(namegpx.size()-1);
        }

        if(gpx.pref.modecarte >= 0)
        {
            Misc.deletefiledir(Misc.givefile("tiles"));
            runloadedparcours(namelower, false, true, STATE_WALK);
        }
        else
            runloadedparcours(namelower, false, false, STATE_WALK);

        return;
    }

    /**
     * Unzips on a worker thread, then continues on the UI thread. The GPX name is the one found in
     * the zip, else the zip name with .zip replaced by .gpx: tour.zip gives tour.gpx. A companion
     * file named like the zip plus "x" is unzipped too when present. Nested routes reload through
     * runloadedparcours as STATE_MENUNEW, state -1 loads as STATE_MENUWALK, and any other state is
     * passed on.
     */
    private void loadzipthread(File zip,int state)
    {
        showprogressbar();

        Thread chargement = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                namegpxinzip = Misc.findinzip(zip, ".gpx");
                if(namegpxinzip == null)
                {
                    namegpxinzip = zip.getName();
                    namegpxinzip = namegpxinzip.substring(0, namegpxinzip.length() - 4);
                    namegpxinzip = namegpxinzip + ".gpx";
                }
                if (rootgpx > 0)
                    Misc.unzip(zip, "", null);
                else
                    Misc.unzip(zip, "", "");

                if (Misc.givefile(zip.getName() + "x").exists())
                {
                    Misc.unzip(Misc.givefile(zip.getName() + "x"), "", "");
                }

                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        File file = Misc.givefile(namegpxinzip);
                        if (rootgpx > 0)
                        {
                            runloadedparcours(namegpxinzip.substring(0, namegpxinzip.length() - 4), false, false, STATE_MENUNEW);
                        }
                        else if (state < 0)
                            activity.loadgpxthread(file, true, STATE_MENUWALK);
                        else
                            loadgpxthread(file, true, state);
                    }
                });
            }
        });

        chargement.start();
    }

    /**
     * Enters a nested route: the name loses its last four characters, so tour.gpx becomes tour.
     * That name is pushed on namegpx and tour.zip is unzipped, after old tiles are cleared when
     * the zip brings its own.
     */
    private void runloadedzipparcours(String nameanddate)
    {
        rootgpx++;
        if(namegpx == null)
            namegpx = new ArrayList<String>();

        namegpx.add(nameanddate.substring(0,nameanddate.length() - 4));

        File zip = Misc.givefile(nameanddate.substring(0,nameanddate.length() - 4)+".zip");

        namegpxinzip = Misc.findinzip(zip, ".gpx");
        if(Misc.tileinzip(zip) == true)
        {
            Misc.deletefiledir(Misc.givefile("tiles"));
        }

        loadzipthread(zip,-1);
    }

    /**
     * Loads a route zip, by default the chosen base route. A missing GPX or forceclone re-extracts
     * everything, deleting the old intro images first so the intro only shows what this zip
     * brings. Forced tiles that the zip carries also cause re-extraction; otherwise the extracted
     * GPX is read directly.
     */
    private void runloadedparcours(String namelower,boolean forceclone,boolean forcetiles,int state)
    {
        String files = namelower;
        if(files == null)
            files = choosenparcours.name;

        File zip = Misc.givefile(files + ".zip");

        boolean loadtile = false;
        if((forcetiles == true) && (Misc.tileinzip(zip) == true))
        {
            loadtile = true;
            Misc.deletefiledir(Misc.givefile("tiles"));
        }

        namegpxinzip = Misc.findinzip(zip, ".gpx");
        File gpx = Misc.givefile(namegpxinzip);

        if((gpx.exists() == false) || (forceclone == true))
        {
            Misc.givefile("background.jpg").delete();
            Misc.givefile("logo.png").delete();

            loadzipthread(zip,-1);
            return;
        }

        if(loadtile)
            loadzipthread(zip,state);
        else
            loadgpxthread(gpx,true,state);
    }

    /**
     * Replaces gpx with a fresh object and reads the file on the UI thread. An unreadable file
     * leaves gpx without a filename and only sets the state. Otherwise parsing runs on gpx.thread,
     * and the UI runnable loads the matching game, picks the map mode and moves to the route's
     * optimal view. It then starts playgame, or calls changestatus for STATE_MENUWALK.
     */
    private void loadgpxthread(File gpxfile,boolean clonegpx,int nstatus)
    {
        gpx = new GPX(activity);
        String data = Misc.lirefichierexterne(gpxfile);

        if(data == null)
        {
            gpx.filename = null;
            status = nstatus;
            return;
        }
        gpx.datagpx = data;

        showprogressbar();

        gpx.filename = gpxfile.getName();

        gpx.thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                gpx.GPXload(null);

                gpx.diesefiltre();

                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        game = Game.load(gpx.filename);
                        game.setgpx(gpx);
                        Game.parcours = choosenparcours;

                        if(game.isempty())
                            gpx.setwithgame(false);
                        else
                            gpx.setwithgame(true);

                        gpx.markerdraggable = false;
                        carte.gpx = gpx;

                        // Walk and menu states use mode 1 unless cloned tiles name another; other
                        // states restore memomodecarte.
                        if((nstatus == STATE_WALK) || (nstatus == STATE_MENUWALK) || (nstatus == STATE_MENUNEW))
                        {
                         carte.mode_carte = 1;
                         if(clonegpx)
                         {
                             File tiles = Misc.givefile("tiles");
                             if(tiles.exists() && tiles.isDirectory())
                             {
                                 File[] list = tiles.listFiles();     //no matter filename
                                 if((list != null) && (list.length > 0))
                                 {
                                  // le mode de carte se lit dans le nom des tuiles
                                  String modecarte = list[0].getName().substring(4,5);
                                  // Letter at index 4 of the first tile name: s gives 3, c 4, t 5,
                                  // n 0, r 1, p 2, i 6. A tile name with s there selects mode 3,
                                  // and any other letter keeps mode 1.
                                  if(modecarte.compareTo("s") == 0)
                                      carte.mode_carte = 3;
                                  if(modecarte.compareTo("c") == 0)
                                          carte.mode_carte = 4;
                                  if(modecarte.compareTo("t") == 0)
                                          carte.mode_carte = 5;
                                  if(modecarte.compareTo("n") == 0)
                                      carte.mode_carte = 0;
                                  if(modecarte.compareTo("r") == 0)
                                      carte.mode_carte = 1;
                                  if(modecarte.compareTo("p") == 0)
                                      carte.mode_carte = 2;
                                  if(modecarte.compareTo("i") == 0)
                                      carte.mode_carte = 6;
                                 }
                             }
                         }
                         memomodecarte = carte.mode_carte;

                         carte.drawmarkers = false;
                         carte.initmap(R.id.credits,R.id.scale);
                         if(carte.tileOverlay != null)
                             carte.tileOverlay.clearTileCache();
                         carte.restrictedmode(true);
                        }
                        else
                        {
                            carte.mode_carte = memomodecarte;
                            carte.initmap(R.id.credits,R.id.scale);
                            carte.restrictedmode(false);
                        }

                        carte.resettrace(true);
                        carte.gotopoint(gpx.optim.optilat, gpx.optim.optilon, gpx.optim.optizoom,0,2);
                        status = nstatus;

                        if(nstatus != STATE_MENUWALK)
                            playgame();
                        else
                            changestatus(nstatus);
                    }
                });
            }
        });
        gpx.thread.start();
    }

    /**
     * Opens a route linked from a waypoint or named by the game. Without a name it takes the
     * waypoint's load name, else opens its immediate route or link as a local zip. "CODE@?" asks
     * the user for a code. Other names are split on '/', and the last part minus four characters
     * names the zip: a local zip opens after a server check for CODE@ routes, a bundled asset is
     * copied first, and a missing CODE@ zip is downloaded.
     */
    private void launchothergpx(String filenametolaunch)
    {
        String nametolaunch = filenametolaunch;
        if(nametolaunch == null)
        {
            nametolaunch = currentwpt.toloadgpx();      // avec code PSW
            if(nametolaunch == null)
            {
                String name = currentwpt.immediategpx();
                if(name == null)
                    name = currentwpt.link;
                runloadedzipparcours(name);
                return;
            }
        }

        // The typed code is checked with tolerance 100, and success opens the route saved as
        // Parcours.parcoursnouv.
        if(nametolaunch.startsWith("CODE@?"))
        {
            Alert.alertesaisie(Misc.activity.getResources().getString(R.string.txt_avis5), "\n" + Misc.activity.getResources().getString(R.string.txt_main3), 2, "", Misc.activity.getResources().getString(R.string.txt_avis6), new ParamRunnable(null)
            {
                public void run()
                {
                    Parcours.checkcodeuser((String)param, 100, false, new ParamRunnable(null)
                    {
                        @Override
                        public void run()
                        {
                            runloadedzipparcours(Parcours.parcoursnouv.name + ".gpx"); // déjà sauvé
                        }
                    }, null, Misc.activity.getResources().getString(R.string.txt_main5), Misc.activity.getResources().getString(R.string.txt_avis3),
                    Misc.activity.getResources().getString(R.string.txt_avis2), Misc.activity.getResources().getString(R.string.txt_avis2));
                }
            }, null, null);
            return;
        }

        String[] splitname = nametolaunch.split("/");
        String shortname = splitname[splitname.length - 1];

        shortname = shortname.substring(0,shortname.length()-4);

        if(Misc.givefile(shortname+".zip").exists() == true)
        {
            // For a stored CODE@ route the server is asked whether it changed, using the same size
            // and date rule as runspecific. A changed route is deleted, removed from the saved
            // list, and the call repeats with that entry gone.
            if(splitname[0].startsWith("CODE@"))
            {
                ArrayList<Parcours> listparcours = Parcours.loadall();

                final String finalshortname = shortname;
                final String finalnametolaunch = nametolaunch;

                for (int j = 0; j < listparcours.size(); j++)
                {
                    if (listparcours.get(j).name.equalsIgnoreCase(finalshortname))
                    {
                        final int finalj1 = j;
                        Parcours.askcodeuser(listparcours.get(j).code, new ParamRunnable(null)
                        {
                            @Override
                            public void run()
                            {
                              JSONObject response = (JSONObject)param;
                              if(response == null) // pas de connexion
                              {
                                runloadedzipparcours(finalshortname + ".gpx");
                                return;
                              }
                              Parcours testnouv = new Parcours(response);

                              ArrayList<Parcours> listparcours = Parcours.loadall();
                              Parcours testparcours = listparcours.get(finalj1);

                              if(((testparcours.size == 0) || (testnouv.size == testparcours.size)) && (testnouv.creation.after(testparcours.creation) == false))
                              {
                                runloadedzipparcours(finalshortname+".gpx");
                                return;
                              }
                              testparcours.delete();
                              listparcours.remove(finalj1);
                              Parcours.saveall(listparcours);
                              launchothergpx(finalnametolaunch);
                            }
                        });
                        return;
                    }
                }
            }
            runloadedzipparcours(shortname + ".gpx");
            return;
        }
        else if (Misc.existfileinasset(shortname + ".zip") == true)// copier zip from asset
        {
            Misc.copyfromasset(shortname + ".zip",Misc.givefile(shortname + ".zip"));
            runloadedzipparcours(shortname + ".gpx");
            return;
        }
        else if ((splitname[0].startsWith("CODE@")) == false)
            return;

        // on demande de télécharger zip from web
        final String finalshortname = shortname;

        // Reached only for CODE@ names, since any other name without a local or bundled zip has
        // returned. The code is the first part without its five-character CODE@ prefix. A
        // three-part path carries the tolerance in the middle: CODE@X/50/tour.gpx checks code X
        // with tolerance 50, while two parts keep 100.
        int tolerance = 100;
        if(splitname.length > 2)
            tolerance = Integer.valueOf(splitname[1]).intValue();

        Parcours.checkcodeuser(splitname[0].substring(5),tolerance,false,new ParamRunnable(null)
        {
            @Override
            public void run()
            {
                // The downloaded route is added to the saved list so later launches find it
                // locally.
                if(generic == false)
                {
                    Parcours nouv = (Parcours) param;
                    ArrayList<Parcours> autres = Parcours.loadall();
                    autres.add(nouv);
                    Parcours.saveall(autres);
                }
                runloadedzipparcours(finalshortname + ".gpx"); // déjà sauvé
            }
        },null,Misc.activity.getResources().getString(R.string.txt_main5),Misc.activity.getResources().getString(R.string.txt_avis3), Misc.activity.getResources().getString(R.string.txt_avis2), Misc.activity.getResources().getString(R.string.txt_avis2));
    }

    /**
     * Lets the layout run under the status bar: transparent drawer, fullscreen layout flags,
     * coordinator pulled up by the status bar height, and mainview with no margins.
     */
    private void removeactionbar()
    {
        View drawer = activity.findViewById(R.id.drawer_layout);

        drawer.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        CoordinatorLayout coordin = (CoordinatorLayout) activity.findViewById(R.id.coordinatorlayout);
        DrawerLayout.LayoutParams lp = new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(0, -Misc.statusbar, 0, 0);
        coordin.setLayoutParams(lp);

        CoordinatorLayout.LayoutParams lp1 = new CoordinatorLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.MATCH_PARENT);
        lp1.setMargins(0, 0, 0, 0);
        mainview.setLayoutParams(lp1);
    }

    /**
     * Removes the game frame, returns the map, credits, scale and bottom bar to their normal size
     * and visibility, then rebuilds the map screen.
     */
    private void removebackgroundgame()
    {
        FrameLayout runlayout = (FrameLayout)findViewById(R.id.framerun);
        mainview.removeView(runlayout);

        FrameLayout bottombar = (FrameLayout)findViewById(R.id.bottombar);
        if(bottombar != null)
            bottombar.setVisibility(View.VISIBLE);

        RelativeLayout mapview = (RelativeLayout)findViewById(R.id.relativemap);
        mapview.setVisibility(View.VISIBLE);

        MiscRect pos = new MiscRect(0,0,Misc.width,Misc.height - Misc.height/15);
        MiscView.placeview(mapview,pos);

        View view = findViewById(R.id.credits);
        view.setVisibility(View.VISIBLE);

        view = findViewById(R.id.scale);
        view.setVisibility(View.VISIBLE);

        changeinstance(INST_MAP);
    }

    // ------------- jeu plein écran

    private Runnable fullscreen = new Runnable()
    {
        // Game hook that gives the game its frame. The game's normal size is scaled to the screen
        // width, or to the height when too tall, and centred, or bottom-aligned when the top gap
        // is under Misc.givesize(25). On 1080 x 1920, 1000 x 1500 gives 1080 x 1620 at top 150,
        // and 1000 x 2000 gives 960 x 1920 at x 60. The map then fills the same rectangle, or
        // hides when an init sequence exists, and the bottom bar hides.
        @Override
        public void run()
        {
            gpx.preparemarkers();
            carte.resettrace(true);

            int newwidth = Misc.width;
            int newheight = game.getnormheight() * Misc.width / game.getnormwidth();     // 100%
            if(newheight > Misc.height)
            {
             newheight = Misc.height;
             newwidth = game.getnormwidth() * (Misc.height) / game.getnormheight();
            }

            int top = (Misc.height - newheight)/2;
            if (top < Misc.givesize(25))
                top = Misc.height - newheight;

            MiscRect pos = new MiscRect((Misc.width - newwidth)/2,top,newwidth,newheight);
            FrameLayout layout = MiscView.initv(pos);
            layout.setId(R.id.framerun);

            game.setrunview(layout);

            mainview.setBackgroundColor(Color.BLACK);
            mainview.addView(layout);

            if(game.hasinitsequence() == false)
            {
                View view = findViewById(R.id.credits);
                view.setVisibility(View.INVISIBLE);

                view = findViewById(R.id.scale);
                view.setVisibility(View.INVISIBLE);

                pos = new MiscRect((Misc.width - newwidth)/2,top,newwidth,newheight);
                MiscView.placeview((RelativeLayout) findViewById(R.id.relativemap), pos);
            }
            else
            {
                RelativeLayout mapview = (RelativeLayout) findViewById(R.id.relativemap);
                mapview.setVisibility(View.GONE);
            }

            FrameLayout bottombar = (FrameLayout)findViewById(R.id.bottombar);
            bottombar.setVisibility(View.GONE);
        return;
        }
    };

    /**
     * Game hook at the end of a full-screen run. Games with a first sequence may chain to another
     * route; when finished they end the module on the base route or step back in a nested one, and
     * otherwise restore the map. A plain run restores the map, steps back from a POI view when
     * unfinished, and restarts the eco timer.
     */
    private Runnable endfullscreen = new Runnable()
    {
        @Override
        public void run()
        {
            if(game.hasfirstsequence())
            {
                if(game.aftergame.isEmpty() == false)
                {
                    launchothergpx(game.aftergame);
                }
                else if(Game.isfinished())
                {
                    if(rootgpx == 0)
                        endmodule();
                    else
                        backarrow(false);    // on veut rester dans le gpx
                }
                else
                    removebackgroundgame();
            }
            else // le début du game est un run classique
            {
                removebackgroundgame();
                if(Game.isfinished() == false)
                    backarrow(true);

                lastusertouch = System.currentTimeMillis();
            }
        }
    };

    /**
     * Hook letting the game trigger the activity-recognition check; the result reaches the game
     * through Game.checkpedoback.
     */
    private Runnable checkpedo = new Runnable()
    {
        @Override
        public void run()
        {
            checkPedo();
        }
    };

    /**
     * Hook starting the camera, microphone and storage chain; Game.checkcameraback runs at its
     * end.
     */
    private Runnable checkcamera = new Runnable()
    {
        @Override
        public void run()
        {
         checkCamera();
        }
    };

    /**
     * Hook opening the Vuforia activity with the game's prepared intent; the result returns as
     * request 2000 in onActivityResult.
     */
    private Runnable launchvuforia = new Runnable()
    {
        @Override
        public void run()
        {
         Game.intentvuforia.setClass(activity, ObjectTargets.class);
         startActivityForResult(Game.intentvuforia,2000);
        }
    };

    /**
     * Hook showing 360 content in the game frame; param is "close", "clean" or a file spec.
     * running makes each close act once per opening, so a second tap does not resume the game
     * twice.
     */
    private ParamRunnable launch360 = new ParamRunnable(null)
    {
        private boolean running = false;

        private void close()
        {
            if(running == false)
                return;  // cas le click se fait deux fois (pour continuer)

            running = false;
            Game.givecurrentflrun().fl.removeView(pano360.getpanoview());
            pano360.close();
            game.goon(game.currenttask);
        }

        private void closevideo()
        {
            if(running == false)
                return;  // cas le click se fait deux fois (pour continuer)

            running = false;
            Game.givecurrentflrun().fl.removeView(pano360.getvideoview());
            pano360.closevideo();
            game.goon(game.currenttask);
        }

        @Override
        public void run()
        {
            String nomfichier = (String)param;
            if((param != null) && (nomfichier.equalsIgnoreCase("close")))
            {
                close();
                return;
            }
            else if((param != null) && (nomfichier.equalsIgnoreCase("clean")))
            {
                // "clean" moves the open panorama into Game.fl_run at the game's full size, makes
                // that frame transparent, and lets the game continue with the panorama behind it.
                if(running == false)
                    return;

                VrPanoramaView panoview = pano360.getpanoview();
                if(panoview == null)
                    return;

                FrameLayout.LayoutParams fllp = new FrameLayout.LayoutParams(GameRect.adapt(game.getnormwidth()),GameRect.adapt(game.getnormheight()));
                fllp.setMargins(0,0,0,0);
                panoview.setLayoutParams(fllp);
                if(panoview.getParent() != null)
                    ((ViewGroup)panoview.getParent()).removeView(panoview);
                Game.fl_run.fl.addView(panoview);

                Game.fl_run.setcolor(Color.TRANSPARENT);
                game.goon(game.currenttask);
                return;
            }

            running = true;
            String argument = null;
            // The spec is a file name followed by '#' parts, and a part starting with $P gives an
            // argument: pano.jpg#$Pstart shows pano.jpg and runs sequence start over it. When
            // several P parts appear, the last one wins.
            String[] sequences = nomfichier.split("#");
            for(int j = 1;j < sequences.length;j++)
            {
                String argum = sequences[j];
                if(argum.isEmpty() == false)
                {
                    if (argum.startsWith("$"))
                    {
                        argum = argum.substring(1);

                        if (argum.startsWith("P"))
                            argument = argum.substring(1); // libre
                    }
                }
            }

            File file = game.gpx.GPXfindfile(sequences[0]);

            // Videos play under a full-frame transparent overlay whose tap closes them; if the
            // video cannot be prepared, the game just continues.
            if(sequences[0].endsWith(".mp4"))
            {
                if (pano360.initvideo(file) == false)
                {
                    game.goon(game.currenttask);
                    return;
                }

                VrVideoView videoview = pano360.getvideoview();
                FrameLayout.LayoutParams fllp = new FrameLayout.LayoutParams(GameRect.adapt(game.getnormwidth()),GameRect.adapt(game.getnormheight()));
                fllp.setMargins(0,0,0,0);
                videoview.setLayoutParams(fllp);
                Game.fl_run.fl.addView(videoview);

                FrameLayout overlay = new FrameLayout(Game.activity);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.width = GameRect.adapt(game.getnormwidth());
                layoutParams.height = GameRect.adapt(game.getnormheight());
                layoutParams.setMargins(0,0,0,0);
                overlay.setLayoutParams(layoutParams);
                Game.givecurrentflrun().fl.addView(overlay);
                overlay.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        closevideo();
                    }
                });
                return;
            }

            // An image that fails to load lets the game continue without a panorama.
            if (pano360.init(Misc.loadbitmap(file)) == false)
            {
                game.goon(game.currenttask);
                return;
            }

            VrPanoramaView panoview = pano360.getpanoview();
            FrameLayout.LayoutParams fllp = new FrameLayout.LayoutParams(GameRect.adapt(game.getnormwidth()),GameRect.adapt(game.getnormheight()));
            fllp.setMargins(0,0,0,0);
            panoview.setLayoutParams(fllp);
            Game.fl_run.fl.addView(panoview);

            // With an argument the game runs that AR sequence over the panorama; without one, a
            // tap on the overlay closes it.
            if(argument != null)
            {
                Game.fl_run.setcolor(Color.TRANSPARENT);
                game.runseqAR(argument,null);
                return;
            }
            FrameLayout overlay = new FrameLayout(Game.activity);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.width = GameRect.adapt(game.getnormwidth());
            layoutParams.height = GameRect.adapt(game.getnormheight());
            layoutParams.setMargins(0,0,0,0);
            overlay.setLayoutParams(layoutParams);
            Game.givecurrentflrun().fl.addView(overlay);
            overlay.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    close();
                }
            });
            return;
        }
    };
}
