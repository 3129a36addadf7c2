/*
 * Drives the Adhan plugin as the web layer would, by calling callPlugin on a set-up MainActivity
 * with JSON option strings. The effects are read through Robolectric's shadows: the alarm clocks
 * armed in AlarmManager with their saved intents, and the service and activity starts recorded by
 * the application. Each test reads the PluginCall's result or error message right after the call
 * returns. The tests cover arming, rejection of a malformed list, clearing, cancelling along with
 * the stored copy, playNow and stopAdhan against a real AdhanService, and the settings-page
 * fallback chain.
 */
package com.drarolia.islamiccalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.getcapacitor.PluginCall;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The Adhan plugin's calls, made through MainActivity's bridge as the web layer makes them. */
@RunWith(RobolectricTestRunner.class)
public class AdhanPluginTest {

    private MainActivity bridge;
    private ShadowAlarmManager alarms;
    private ShadowApplication app;
    /**
     * Taken once per test. Every time used is an offset from it, so past and future entries are
     * clear-cut.
     */
    private long now;

    @Before
    public void setUp() {
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) bridge.getSystemService(Context.ALARM_SERVICE));
        app = shadowOf(bridge.getApplication());
        now = System.currentTimeMillis();
        // Clips report a length of sixty seconds, so the service's player does not complete while
        // a test runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private PluginCall call(String method, String options) throws Exception {
        return bridge.callPlugin("Adhan", method, options);
    }

    /**
     * Builds {"adhans":[...]} from Asr entries, with a comma only between objects. For example,
     * two times give two objects and one comma.
     */
    private PluginCall schedule(long... times) throws Exception {
        StringBuilder adhans = new StringBuilder();
        for (long at : times) {
            if (adhans.length() > 0) adhans.append(',');
            adhans.append("{\"prayer\":\"Asr\",\"at\":").append(at).append(",\"voice\":\"adhan3\"}");
        }
        return call("scheduleAdhans", "{\"adhans\":[" + adhans + "]}");
    }

    @Test
    public void scheduleAdhansArmsAnAlarmClockPerFutureEntry() throws Exception {
        PluginCall c = call("scheduleAdhans", "{\"adhans\":[{\"prayer\":\"Fajr\",\"at\":" + (now + 60000)
                + ",\"voice\":\"adhan2\",\"title\":\"Fajr\",\"body\":\"It is time\",\"prayerAr\":\"الفجر\","
                + "\"prayerEn\":\"Fajr\",\"timeText\":\"05:01\"},{\"prayer\":\"Isha\",\"at\":" + (now - 60000)
                + "},{\"prayer\":\"Dhuhr\"}]}");

        // Items with at > 0 are counted; the past one is not armed.
        assertEquals(2, c.getResult().getInt("scheduled"));
        List<ScheduledAlarm> armed = alarms.getScheduledAlarms();
        // Only the Fajr entry is armed. The Isha entry is in the past and the Dhuhr entry has no
        // time.
        assertEquals(1, armed.size());
        ScheduledAlarm alarm = armed.get(0);
        assertEquals(now + 60000, alarm.getTriggerAtMs());
        // Tapping the system's next-alarm info opens MainActivity.
        assertEquals(new ComponentName(bridge, MainActivity.class),
                shadowOf(alarm.getAlarmClockInfo().getShowIntent()).getSavedIntent().getComponent());
        // The firing intent targets AdhanAlarmReceiver and carries the entry's optional fields as
        // extras.
        Intent fire = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(new ComponentName(bridge, AdhanAlarmReceiver.class), fire.getComponent());
        assertEquals("adhan2", fire.getStringExtra("voice"));
        assertEquals("It is time", fire.getStringExtra("body"));
        assertEquals("05:01", fire.getStringExtra("timeText"));
    }

    @Test
    public void malformedElementRejectsAndLeavesEarlierAlarmsArmed() throws Exception {
        schedule(now + 60000);
        // The second element is the number 7, not an object. The whole call is rejected, its valid
        // first element is not armed, and the alarm from the earlier call stays armed.
        PluginCall c = call("scheduleAdhans", "{\"adhans\":[{\"at\":" + (now + 120000) + "},7]}");
        assertEquals("bad adhans payload", c.getErrorMessage());
        assertEquals(now + 60000, alarms.getScheduledAlarms().get(0).getTriggerAtMs());
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void missingArrayClearsEveryAlarmAndResolvesZero() throws Exception {
        schedule(now + 60000, now + 120000);
        // A payload with no adhans key is handled like an empty list: every alarm is cancelled and
        // the call resolves with 0.
        PluginCall c = call("scheduleAdhans", "{}");
        assertEquals(0, c.getResult().getInt("scheduled"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void cancelAdhansCancelsEveryAlarmAndClearsTheStore() throws Exception {
        schedule(now + 60000, now + 120000);
        assertTrue(call("cancelAdhans", "{}").isDone());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Re-arming from the store after cancelAdhans arms nothing, which shows that the cancel
        // also emptied the stored list.
        AdhanScheduler.rescheduleFromStore(bridge);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void playNowStartsTheServiceWithDefaultsAndStopAdhanEndsIt() throws Exception {
        // With empty options, playNow starts the service with voice adhan1, an empty prayerAr and
        // fullscreen set to true.
        assertTrue(call("playNow", "{}").isDone());
        Intent play = app.getNextStartedService();
        assertEquals(AdhanService.ACTION_PLAY, play.getAction());
        assertEquals("adhan1", play.getStringExtra("voice"));
        assertEquals("", play.getStringExtra("prayerAr"));
        assertTrue(play.getBooleanExtra("fullscreen", false));
        // The recorded intent is run through a real service so that its foreground notification
        // can be checked.
        ServiceController<AdhanService> service =
                Robolectric.buildService(AdhanService.class, play).create().startCommand(0, 1);
        assertEquals("الأذان — Adhan", shadowOf(service.get()).getLastForegroundNotification()
                .extras.getString("android.title"));

        assertTrue(call("stopAdhan", "{}").isDone());
        Intent stop = app.getNextStartedService();
        assertEquals(AdhanService.ACTION_STOP, stop.getAction());
        // The stop intent is delivered to the same service instance, which then stops itself.
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void canUseFullScreenIntentResolvesGranted() throws Exception {
        // Robolectric's NotificationManager does not grant the special access.
        assertFalse(call("canUseFullScreenIntent", "{}").getResult().getBoolean("granted"));
    }

    @Test
    public void openFullScreenSettingsFallsBackThenRejects() throws Exception {
        // The first page tried is the full-screen-intent access page for this package. Robolectric
        // records the start even though nothing resolves it.
        assertTrue(call("openFullScreenSettings", "{}").isDone());
        Intent page = app.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, page.getAction());
        assertEquals("package:com.drarolia.islamiccalendar", page.getDataString());

        // Only the app's notification settings can be opened.
        app.checkActivities(true);
        Intent fallback = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, bridge.getPackageName());
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new android.content.pm.ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "NotificationSettings";
        shadowOf(bridge.getPackageManager()).addResolveInfoForIntent(fallback, settings);
        assertNull(call("openFullScreenSettings", "{}").getErrorMessage());
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, app.getNextStartedActivity().getAction());

        // Once this ResolveInfo is removed, neither page resolves, so the call is rejected.
        shadowOf(bridge.getPackageManager()).removeResolveInfosForIntent(fallback, "com.android.settings");
        assertEquals("could not open settings", call("openFullScreenSettings", "{}").getErrorMessage());
    }
}
