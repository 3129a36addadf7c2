/*
 * Tests the Compass plugin end to end through MainActivity's callPlugin, with fake sensors
 * registered on Robolectric's sensor manager before each start. Which sensors are present decides
 * the expected path: the rotation vector when there is one, accelerometer plus magnetometer
 * otherwise, and unavailable without a magnetometer. Synthetic sensor events are then fed in, and
 * the plugin's "heading" events are collected for checking. The lifecycle test drives the activity
 * controller to check when listeners are registered and dropped.
 */
package com.drarolia.islamiccalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The Compass plugin through MainActivity's bridge, fed by Robolectric's sensors. */
@RunWith(RobolectricTestRunner.class)
public class CompassPluginTest {

    private ShadowSensorManager sensors;
    private ActivityController<MainActivity> controller;
    /**
     * JUnit makes a fresh instance per test, so this list starts empty each time and holds
     * headings in arrival order.
     */
    private final List<Double> headings = new ArrayList<>();

    @Before
    public void setUp() {
        sensors = shadowOf((SensorManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    private Sensor add(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors.addSensor(sensor);
        return sensor;
    }

    /**
     * Each call builds and fully sets up a new activity, adds the heading listener before calling
     * start, and returns the "available" flag from the resolved result.
     */
    private boolean start(String options) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().addEventListener((plugin, event, data) -> {
            if (plugin.equals("Compass") && event.equals("heading")) headings.add(data.optDouble("heading"));
        });
        return controller.get().callPlugin("Compass", "start", options).getResult().getBoolean("available");
    }

    private void feed(Sensor sensor, float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
    }

    @Test
    public void rotationVectorGivesTrueHeadingUntilStop() throws Exception {
        Sensor rotation = add(Sensor.TYPE_ROTATION_VECTOR);
        Sensor accel = add(Sensor.TYPE_ACCELEROMETER);
        add(Sensor.TYPE_MAGNETIC_FIELD);
        assertTrue(start("{\"lat\":45.0,\"lng\":-70.0}"));
        // The plugin's only listener is expected to take the rotation vector alone, leaving the
        // accelerometer unused.
        assertTrue(sensors.hasListener(sensors.getListeners().get(0), rotation));
        assertFalse(sensors.hasListener(sensors.getListeners().get(0), accel));

        // Facing magnetic north, where the declination is west: the true heading is 360 less it.
        feed(rotation, 0f, 0f, 0f);
        // Declination here is negative (west), so 360 plus it gives the heading; for example, -15
        // would give 345.
        float declination = new GeomagneticField(45f, -70f, 0f, System.currentTimeMillis()).getDeclination();
        assertTrue(declination < -10);
        assertEquals(List.of(360.0 + declination), headings);

        controller.get().callPlugin("Compass", "stop", "{}");
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void fallbackFiltersAccelerometerAndMagnetometerAndThrottles() throws Exception {
        Sensor accel = add(Sensor.TYPE_ACCELEROMETER);
        Sensor mag = add(Sensor.TYPE_MAGNETIC_FIELD);
        assertTrue(start("{}"));
        assertTrue(sensors.hasListener(sensors.getListeners().get(0), accel));
        assertTrue(sensors.hasListener(sensors.getListeners().get(0), mag));

        // Gravity along z means the device lies flat, face up; the accelerometer alone gives no
        // heading until a field reading arrives.
        feed(accel, 0f, 0f, 9.8f);
        assertTrue(headings.isEmpty());
        // A field along +y points to north, so the first heading is 0.
        feed(mag, 0f, 20f, -40f);
        assertEquals(0.0, headings.get(0), 0.01);

        // Turned to face west: the filtered field moves 15% of the way, to (3, 17).
        Thread.sleep(70);
        feed(mag, 20f, 0f, -40f);
        // atan2(-3, 17) is about -10 degrees, so the expected heading is about 350.
        assertEquals(360 + Math.toDegrees(Math.atan2(-3, 17)), headings.get(1), 0.01);
        // This reading comes straight after the last one, inside the throttle window, so no
        // heading is added.
        feed(mag, 20f, 0f, -40f);
        assertEquals(2, headings.size());
    }

    @Test
    public void noMagnetometerIsUnavailable() throws Exception {
        add(Sensor.TYPE_ROTATION_VECTOR);
        add(Sensor.TYPE_ACCELEROMETER);
        // Without a magnetometer, start reports unavailable even with a rotation vector present,
        // and registers nothing.
        assertFalse(start("{}"));
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void pauseUnregistersResumeRegistersAgainDestroyUnregisters() throws Exception {
        Sensor rotation = add(Sensor.TYPE_ROTATION_VECTOR);
        add(Sensor.TYPE_MAGNETIC_FIELD);
        assertTrue(start("{}"));
        controller.pause();
        assertTrue(sensors.getListeners().isEmpty());
        controller.resume();
        // The heading arriving after resume shows the listener was registered again.
        feed(rotation, 0f, 0f, 0f);
        assertEquals(1, headings.size());
        controller.get().callPlugin("Compass", "stop", "{}");
        // Once stopped, a pause and resume cycle must not register anything again.
        controller.pause().resume();
        assertTrue(sensors.getListeners().isEmpty());

        assertTrue(start("{}"));
        // Destroy alone, with no stop call, is expected to clear the listeners.
        controller.destroy();
        assertTrue(sensors.getListeners().isEmpty());
    }
}
