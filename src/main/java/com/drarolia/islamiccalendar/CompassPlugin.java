/*
 * Streams a compass heading to the web layer. start computes the magnetic declination from
 * optional lat and lng, registers either the rotation-vector sensor or the accelerometer with the
 * magnetometer, and resolves with whether registration worked. onSensorChanged fills the shared
 * rotation matrix from whichever sensor reported, drops events less than 60 ms apart, and emits
 * azimuth plus declination as a heading event. stop and the destroy hook unregister the listeners
 * and clear the filter seeds, so the next start begins from fresh readings. The pause hook only
 * unregisters them, and the resume hook registers them again while the compass is running.
 */
package com.drarolia.islamiccalendar;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Live compass heading from the device sensors.
 *
 * Two sensor strategies, picked automatically per device:
 *
 *  1. TYPE_ROTATION_VECTOR (requires a magnetometer as well). Preferred.
 *
 *  2. Accelerometer + magnetometer fallback: both readings are low-pass
 *     filtered and combined into a rotation matrix.
 *
 * Heading is compensated for magnetic declination (true north), throttled
 * to one event per 60 ms, and emitted as "heading" events with a single
 * { heading } value in degrees.
 */
@CapacitorPlugin(name = "Compass")
public class CompassPlugin extends Plugin implements SensorEventListener {

    /** Low-pass smoothing factor for the accelerometer and magnetometer readings. */
    private static final float ALPHA = 0.15f;

    /**
     * Null when the service is unavailable; every use checks for that, and start then resolves
     * with available false.
     */
    private SensorManager sensorManager;
    /**
     * Gates onSensorChanged so events delivered after stopSensors are dropped.
     */
    private boolean running = false;
    /** Degrees to add to magnetic heading to express TRUE heading. */
    private float declination = 0f;

    /**
     * Filled by either sensor path and then read by getOrientation.
     */
    private final float[] rotation = new float[9];
    private final float[] orientation = new float[3];
    // Smoothed sensor vectors for the accelerometer+magnetometer fallback.
    private final float[] gravity = new float[3];
    private final float[] magnetic = new float[3];
    /**
     * False until the first reading, which seeds the filter directly instead of blending with
     * zeros.
     */
    private boolean hasGravity = false;
    private boolean hasMagnetic = false;
    /**
     * Starts at 0, so the first computed heading always passes the throttle.
     */
    private long lastSent = 0;

    @Override
    public void load() {
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
    }

    @PluginMethod
    public void start(PluginCall call) {
        // Both coordinates are needed. Otherwise declination keeps its previous value, which
        // starts at 0 and means magnetic north.
        Double lat = call.getDouble("lat");
        Double lng = call.getDouble("lng");
        if (lat != null && lng != null) {
            GeomagneticField gmf = new GeomagneticField(
                lat.floatValue(), lng.floatValue(), 0f, System.currentTimeMillis()
            );
            declination = gmf.getDeclination();
        }

        // Clears any earlier registration and the filter seeds before registering again.
        stopSensors();
        boolean available = false;
        if (sensorManager != null) {
            Sensor mag = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            Sensor accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

            // 1) Fused rotation vector — ideal.
            if (mag != null && rotationVector != null) {
                available = sensorManager.registerListener(
                    this, rotationVector, SensorManager.SENSOR_DELAY_GAME
                );
            }
            // 2) Accelerometer + magnetometer fallback.
            if (!available && mag != null && accel != null) {
                boolean a = sensorManager.registerListener(this, accel, SensorManager.SENSOR_DELAY_GAME);
                boolean m = sensorManager.registerListener(this, mag, SensorManager.SENSOR_DELAY_GAME);
                available = a && m;
            }
        }
        running = available;

        JSObject result = new JSObject();
        // An unusable compass resolves with available false instead of rejecting the call.
        result.put("available", available);
        call.resolve(result);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        stopSensors();
        call.resolve();
    }

    private void stopSensors() {
        if (sensorManager != null) sensorManager.unregisterListener(this);
        running = false;
        hasGravity = false;
        hasMagnetic = false;
    }

    @Override
    protected void handleOnPause() {
        // Unregisters the listeners only; running and the filter state are left unchanged.
        if (sensorManager != null) sensorManager.unregisterListener(this);
    }

    @Override
    protected void handleOnResume() {
        // Registers again the sensors that start chose, which handleOnPause unregistered.
        if (!running) return;
        Sensor rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rotationVector == null
            || !sensorManager.registerListener(this, rotationVector, SensorManager.SENSOR_DELAY_GAME)) {
            Sensor accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor mag = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            sensorManager.registerListener(this, accel, SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(this, mag, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    protected void handleOnDestroy() {
        stopSensors();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!running) return;

        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(rotation, event.values);
        } else {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                for (int i = 0; i < 3; i++) {
                    // Example with ALPHA 0.15: a smoothed value of 9.0 and a reading of 10.0 give
                    // 9.0 + 1.0 × 0.15 = 9.15.
                    gravity[i] = hasGravity
                        ? gravity[i] + ((event.values[i] - gravity[i]) * ALPHA)
                        : event.values[i];
                }
                hasGravity = true;
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                for (int i = 0; i < 3; i++) {
                    magnetic[i] = hasMagnetic
                        ? magnetic[i] + ((event.values[i] - magnetic[i]) * ALPHA)
                        : event.values[i];
                }
                hasMagnetic = true;
            }
            // Waits until both vectors are seeded, and skips the event when getRotationMatrix
            // returns false because it cannot build a matrix from them.
            if (!hasGravity || !hasMagnetic
                || !SensorManager.getRotationMatrix(rotation, null, gravity, magnetic)) {
                return;
            }
        }

        // Throttle events to keep the bridge quiet.
        long now = System.currentTimeMillis();
        // Example: events at 0, 30 and 65 ms after a send emit only at 65 ms.
        if (now - lastSent < 60) return;
        lastSent = now;

        SensorManager.getOrientation(rotation, orientation);
        // Azimuth from magnetic north plus declination, normalised to 0..360.
        double heading = Math.toDegrees(orientation[0]) + declination;
        // Example: an azimuth of -170° with declination +5 gives -165, then ((-165 % 360) + 360) %
        // 360 = 195.
        heading = ((heading % 360) + 360) % 360;

        JSObject payload = new JSObject();
        payload.put("heading", heading);
        notifyListeners("heading", payload);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
