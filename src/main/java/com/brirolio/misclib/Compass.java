/*
 * Turns the device's orientation sensors into a compass heading in degrees for one listener. The
 * constructor picks the rotation vector sensor, or the accelerometer and magnetometer pair when
 * that sensor is absent. start registers whichever sensors were found and stop unregisters them;
 * both are guarded, so repeated calls do nothing. onSensorChanged builds a rotation matrix on each
 * event, takes the azimuth and adds the declination from setlocation, which stays 0 until a
 * location is given.
 */
package com.brirolio.misclib;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;

/**
 * Compass: azimuth in degrees (0 = true north, clockwise) from the rotation vector sensor, or
 * accelerometer + magnetometer when there is none. The declination of the last fix is added.
 */
public class Compass implements SensorEventListener
{
    public static interface CompassListener
    {
        void onNewAzimuth(float azimuth);
    }

    private SensorManager sensormanager;
    private Sensor rotation, accel, magnet;
    /**
     * Last readings of each fallback sensor; no heading is computed until both have arrived.
     */
    private float[] gravity, geomagnetic;
    private float declination = 0f;
    private boolean started = false;
    private CompassListener listener;

    public Compass(Context context)
    {
        sensormanager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        rotation = sensormanager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if(rotation == null)
        {
            accel = sensormanager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnet = sensormanager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }
    }

    public void setListener(CompassListener l)
    {
        listener = l;
    }

    public void setlocation(Location location)
    {
        // Declination depends on position and date, so it is computed for the current time. It
        // changes only when setlocation is called again.
        GeomagneticField field = new GeomagneticField((float)location.getLatitude(), (float)location.getLongitude(), (float)location.getAltitude(), System.currentTimeMillis());
        declination = field.getDeclination();
    }

    public void start()
    {
        if(started)
            return;
        started = true;
        // With a rotation vector sensor the other two are null and skipped. With no sensor at all
        // nothing is registered and no heading is ever reported.
        for(Sensor s : new Sensor[]{rotation, accel, magnet})
            if(s != null)
                sensormanager.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
    }

    public void stop()
    {
        if(started == false)
            return;
        started = false;
        sensormanager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // A fresh 3x3 matrix for each event, filled by one of the two branches before
        // getOrientation reads it.
        float[] r = new float[9];
        if(event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR)
            SensorManager.getRotationMatrixFromVector(r, event.values);
        else
        {
            if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
                gravity = event.values.clone();
            else
                geomagnetic = event.values.clone();
            // getRotationMatrix returns false when gravity is too weak, for example in free fall,
            // and that event is dropped.
            if((gravity == null) || (geomagnetic == null) || (SensorManager.getRotationMatrix(r, null, gravity, geomagnetic) == false))
                return;
        }
        float[] orientation = new float[3];
        SensorManager.getOrientation(r, orientation);
        // Adding 360 before the modulo maps the -180..180 result into 0..360: an orientation of
        // -90 degrees with a declination of 2 gives 272.
        float azimuth = ((float)Math.toDegrees(orientation[0]) + declination + 360f) % 360f;
        if(listener != null)
            listener.onNewAzimuth(azimuth);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }
}
