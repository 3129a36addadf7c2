/*
 * The start: runs the app under Robolectric, its host here. It opens MainActivity, plays the web
 * layer's part from a calls file, one call a line ("Adhan.scheduleAdhans {...}"), and prints what
 * each call resolved or rejected, and each plugin event. It does Android's part that Robolectric
 * does not do by itself: it runs the services and activities that the app starts, printing the
 * notification and the adhan screen's texts, and two lines stand for the device:
 *   !alarm          fires the next armed alarm now, as Android would at its time;
 *   !compass x y z  feeds one rotation-vector reading to the compass sensors.
 * It is an example, not a test: it asserts nothing.
 */
package com.drarolia.islamiccalendar.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarolia.islamiccalendar.AdhanActivity;
import com.drarolia.islamiccalendar.AdhanService;
import com.drarolia.islamiccalendar.MainActivity;
import com.getcapacitor.PluginCall;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Runs as one JUnit test so that Robolectric can set up the Android environment around it. A test
 * method takes no arguments, so main passes the calls file path in through the "calls" system
 * property.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /** The shipped clips are half-second tones; Robolectric's player plays for the length given. */
    private static final int CLIP_MS = 500;

    /**
     * The application and its shadow are set once at the start of run. runWhatAndroidStarts reads
     * the shadow's queues of started services and activities.
     */
    private Application app;
    private ShadowApplication android;
    /**
     * This is the shadow of the real AlarmManager. The !alarm line fires alarms through it, and
     * the armed-alarm summary lists them from it.
     */
    private ShadowAlarmManager alarms;
    /**
     * Holds the one running AdhanService, or null when none runs. Later started intents go to the
     * same instance through startCommand, and a fresh service is built only after this one stopped
     * itself and was destroyed.
     */
    private ServiceController<AdhanService> service;
    /**
     * Holds the one open adhan screen, or null. A second launch while it is open is delivered as
     * newIntent instead of building a second activity.
     */
    private ActivityController<AdhanActivity> screen;
    /**
     * Counts start commands over the whole run. It is pre-incremented, so the first command gets
     * id 1.
     */
    private int startId;
    /**
     * The last printed armed-alarm summary. It starts empty and every summary begins with a count,
     * so the first summary is always printed.
     */
    private String armed = "";

    /**
     * The first argument is the calls file path, with examples/calls.txt as the default. The exit
     * code is 0 only when the test ran with no failure, and each failure's stack trace goes to
     * standard error.
     */
    public static void main(String[] args) {
        System.setProperty("calls", args.length > 0 ? args[0] : "examples/calls.txt");
        Result result = new JUnitCore().run(AppHost.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        android = shadowOf(app);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // Kept in a local because !compass sends its readings to this sensor. The magnetic and
        // accelerometer sensors are added only so that the device reports them.
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        sensors.addSensor(rotation);
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Every media source reports a length of CLIP_MS, so a player that is started completes
        // once the looper has run past that length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0));

        // setup() drives the activity through create, start and resume. The plugins it registers
        // in onCreate are therefore loaded before the first call.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.addEventListener((plugin, event, data) -> say("event " + plugin + "." + event + " " + data));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped and are not echoed.
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // Splits at the first run of whitespace into at most two parts, the command and the
            // rest. For example, "Adhan.playNow {}" gives ["Adhan.playNow", "{}"].
            String[] parts = line.split("\\s+", 2);
            if (parts[0].equals("!alarm")) {
                // This is the earliest armed alarm. fireAlarm sends its PendingIntent, and
                // whatever the receiver starts is run by runWhatAndroidStarts at the end of this
                // line.
                ScheduledAlarm next = alarms.peekNextScheduledAlarm();
                if (next == null) {
                    say("no alarm is armed");
                } else {
                    say("alarm for " + Instant.ofEpochMilli(next.getTriggerAtMs()) + " fires");
                    alarms.fireAlarm(next);
                }
            } else if (parts[0].equals("!compass")) {
                // Readings come over time; the plugin passes at most one per 60 ms.
                Thread.sleep(100);
                // Expects three numbers after !compass. Fewer numbers, or no arguments at all,
                // throw an index exception and end the run.
                String[] v = parts[1].split("\\s+");
                sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[] {
                        Float.parseFloat(v[0]), Float.parseFloat(v[1]), Float.parseFloat(v[2])}).build());
            } else if (parts[0].equals("!background")) {
                // These two device lines send the main activity to the background (pause, then
                // stop) and bring it back (start, then resume).
                controller.pause().stop();
            } else if (parts[0].equals("!foreground")) {
                controller.start().resume();
            } else {
                // "Adhan.scheduleAdhans" is split at its first dot into the plugin name and the
                // method name. A command with no dot throws on name[1].
                String[] name = parts[0].split("\\.", 2);
                // When the line carries no JSON, the options default to an empty object.
                PluginCall call = main.callPlugin(name[0], name[1], parts.length > 1 ? parts[1] : "{}");
                // A rejection is checked first. Otherwise a finished call prints its result, and a
                // call left open prints pending.
                say(call.getErrorMessage() != null ? "rejected: " + call.getErrorMessage()
                        : call.isDone() ? "resolved " + call.getResult() : "pending");
            }
            // Runs after every line, including the device lines, because each of them can start a
            // service or an activity.
            runWhatAndroidStarts();
        }
    }

    private static void say(String text) {
        System.out.println("  " + text);
    }

    /** Runs the services and activities that the app has started, as Android would. */
    private void runWhatAndroidStarts() {
        // A pass can start, stop or finish something new, so passes repeat until one pass finds
        // nothing started.
        boolean more = true;
        while (more) {
            // Idling the main looper runs posted work and delivers broadcasts before the start
            // queues are read.
            shadowOf(Looper.getMainLooper()).idle();
            more = false;
            Intent intent;
            while ((intent = android.getNextStartedService()) != null) {
                more = true;
                // The service is built and created only once, from the first intent. Every intent,
                // the first included, is then delivered through startCommand.
                if (service == null) service = Robolectric.buildService(AdhanService.class, intent).create();
                service.withIntent(intent).startCommand(0, ++startId);
                // A service that stopped itself during this command prints nothing here. Otherwise
                // its last foreground notification is printed, and this code reads that
                // notification's first action.
                if (!shadowOf(service.get()).isStoppedBySelf()) {
                    Notification n = shadowOf(service.get()).getLastForegroundNotification();
                    say("AdhanService plays; notification on " + n.getChannelId() + ": \""
                            + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" / \""
                            + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\", action \""
                            + n.actions[0].title + "\"" + (n.fullScreenIntent != null ? ", full-screen" : ""));
                }
            }
            while ((intent = android.getNextStartedActivity()) != null) {
                more = true;
                // Any activity other than AdhanActivity, such as a settings page, is only printed.
                if (intent.getComponent() == null
                        || !intent.getComponent().getClassName().equals(AdhanActivity.class.getName())) {
                    say("opens " + intent);
                } else if (screen != null) {
                    screen.newIntent(intent);
                    say("adhan screen refreshed: " + describe(screen.get()));
                } else {
                    screen = Robolectric.buildActivity(AdhanActivity.class, intent).setup();
                    say("adhan screen: " + describe(screen.get()));
                }
            }
            // Idles again so that work posted by the new service or screen runs before checking
            // whether they ended.
            shadowOf(Looper.getMainLooper()).idle();
            // A service that ended is destroyed and forgotten, so the next started intent builds a
            // fresh one.
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
                say("AdhanService ended; its notification is gone");
            }
            // A screen that called finish is driven through pause, stop and destroy, as Android
            // would do.
            if (screen != null && screen.get().isFinishing()) {
                screen.pause().stop().destroy();
                screen = null;
                say("adhan screen closed");
            }
        }
        // Reads each armed alarm's "prayer" extra and its alarm-clock show intent. It therefore
        // expects every armed alarm to be an alarm clock that carries both.
        List<String> times = new ArrayList<>();
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
            times.add(shadowOf(a.operation).getSavedIntent().getStringExtra("prayer") + " at "
                    + Instant.ofEpochMilli(a.getTriggerAtMs()) + " (shows "
                    + shadowOf(a.getAlarmClockInfo().getShowIntent()).getSavedIntent().getComponent()
                            .getShortClassName() + ")");
        }
        String now = times.size() + " alarm(s) armed" + (times.isEmpty() ? "" : ": " + String.join(", ", times));
        // The summary is printed only when it differs from the last one, so lines that change no
        // alarm do not repeat it.
        if (!now.equals(armed)) say(now);
        armed = now;
    }

    /** The adhan screen's texts and picture. */
    private String describe(AdhanActivity activity) {
        // Walks the view tree breadth-first, using the list as a queue: children are appended
        // while i advances, so every view is visited once.
        List<String> parts = new ArrayList<>();
        List<View> views = new ArrayList<>();
        views.add(activity.getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            if (v instanceof ViewGroup) {
                for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++) views.add(((ViewGroup) v).getChildAt(c));
            } else if (v instanceof TextView) {
                parts.add("\"" + ((TextView) v).getText() + "\"");
            } else if (v instanceof ImageView) {
                // getCreatedFromResId gives the resource the drawable was loaded from. Its entry
                // name is the bare resource name.
                parts.add("picture " + app.getResources().getResourceEntryName(
                        shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId()));
            }
        }
        return String.join(" | ", parts);
    }
}
