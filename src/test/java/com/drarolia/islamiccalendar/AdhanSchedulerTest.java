/*
 * Calls AdhanScheduler's static schedule, rescheduleFromStore and cancelAll directly with Entry
 * lists whose times are offsets from the now taken in setUp. The armed trigger times are read back
 * from the shadow AlarmManager and sorted. The tests cover the cap of sixty-four future entries,
 * the cancelling of slots left over from a longer list, what a fired alarm starts, and re-arming
 * from the stored list at boot and while alarms are still armed.
 */
package com.drarolia.islamiccalendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;

/** AdhanScheduler's rules, and the receivers that Android calls for an armed alarm and at boot. */
@RunWith(RobolectricTestRunner.class)
public class AdhanSchedulerTest {

    private Context context;
    private ShadowAlarmManager alarms;
    private long now;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        now = System.currentTimeMillis();
    }

    /**
     * Builds a fully filled Maghrib entry with an empty body. Only the time varies between
     * entries.
     */
    private static AdhanScheduler.Entry entry(long at) {
        AdhanScheduler.Entry e = new AdhanScheduler.Entry();
        e.prayer = "Maghrib";
        e.at = at;
        e.voice = "adhan2";
        e.title = "Maghrib";
        e.body = "";
        e.prayerAr = "المغرب";
        e.prayerEn = "Maghrib";
        e.timeText = "17:40";
        return e;
    }

    /**
     * Builds count entries one minute apart from first. For example, entries(now + 60000, 3) gives
     * now+60000, now+120000 and now+180000.
     */
    private static List<AdhanScheduler.Entry> entries(long first, int count) {
        List<AdhanScheduler.Entry> list = new ArrayList<>();
        for (int i = 0; i < count; i++) list.add(entry(first + i * 60000L));
        return list;
    }

    private List<Long> armedTimes() {
        List<Long> times = new ArrayList<>();
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) times.add(a.getTriggerAtMs());
        // Sorted ascending so that no test relies on the order of getScheduledAlarms.
        times.sort(null);
        return times;
    }

    @Test
    public void keepsOnlyFutureEntriesUpToSixtyFour() {
        // Two entries are past and seventy are future. Only the first sixty-four future ones are
        // armed, running from now+60000 up to now+64×60000.
        List<AdhanScheduler.Entry> list = entries(now - 120000, 2);
        list.addAll(entries(now + 60000, 70));
        AdhanScheduler.schedule(context, list);
        List<Long> armed = armedTimes();
        assertEquals(64, armed.size());
        assertEquals(now + 60000, (long) armed.get(0));
        assertEquals(now + 64 * 60000L, (long) armed.get(63));
    }

    @Test
    public void schedulingCancelsTheSlotsOfAnOlderLongerList() {
        AdhanScheduler.schedule(context, entries(now + 60000, 5));
        // The second, shorter list leaves none of the first list's five alarms armed, only its own
        // two times.
        AdhanScheduler.schedule(context, entries(now + 3600000, 2));
        assertEquals(List.of(now + 3600000, now + 3660000), armedTimes());
    }

    @Test
    public void armedAlarmStartsTheServiceAndOpensTheAdhanScreen() {
        AdhanScheduler.schedule(context, List.of(entry(now + 60000)));
        // Firing sends the stored intent to AdhanAlarmReceiver, and idle lets that receiver run.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent play = app.getNextStartedService();
        assertEquals(AdhanService.ACTION_PLAY, play.getAction());
        assertEquals("Maghrib", play.getStringExtra("title"));
        assertEquals("17:40", play.getStringExtra("timeText"));
        assertEquals(true, play.getBooleanExtra("fullscreen", false));
        Intent screen = app.getNextStartedActivity();
        assertEquals(AdhanActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("المغرب", screen.getStringExtra("prayerAr"));
        assertEquals("Maghrib", screen.getStringExtra("prayerEn"));
        assertEquals("adhan2", screen.getStringExtra("voice"));
    }

    @Test
    public void bootArmsTheStoredFutureAdhansAgain() throws Exception {
        AdhanScheduler.schedule(context, List.of(entry(now + 100), entry(now + 60000)));
        // Cancelling straight in AlarmManager stands in for the alarms a reboot clears, while the
        // scheduler's stored list stays.
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(a.operation);
        }
        // After the sleep, the entry at now+100 is in the past, so only the later entry is armed
        // again.
        Thread.sleep(200);

        // AdhanBootReceiver receives this broadcast and re-arms the entries from the store.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(now + 60000), armedTimes());
    }

    @Test
    public void reArmingFromStoreWhileArmedLeavesNoSlotArmedTwice() throws Exception {
        // soon is half a second ahead and has passed after the 600 ms sleep. Re-arming while the
        // other two are still armed leaves each of those times armed once, and cancelAll then
        // clears them all.
        long soon = System.currentTimeMillis() + 500;
        AdhanScheduler.schedule(context,
                List.of(entry(soon), entry(now + 60000), entry(now + 120000)));
        Thread.sleep(600);
        AdhanScheduler.rescheduleFromStore(context);
        assertEquals(List.of(now + 60000, now + 120000), armedTimes());
        AdhanScheduler.cancelAll(context);
        assertEquals(List.of(), armedTimes());
    }
}
