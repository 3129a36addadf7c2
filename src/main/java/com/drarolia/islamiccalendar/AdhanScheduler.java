/*
 * Keeps a list of upcoming adhans in SharedPreferences and arms one AlarmManager alarm per entry,
 * each in a numbered slot. schedule replaces everything: it cancels the armed slots, keeps only
 * future entries up to a cap, stores them, then arms them. rescheduleFromStore re-arms from the
 * stored list without needing the web layer. The stored count of armed slots is what lets
 * cancelAll find every PendingIntent again later. All public methods share one class lock.
 */
package com.drarolia.islamiccalendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schedules exact-time adhan alarms (AlarmManager). Each alarm carries its own
 * per-prayer title/body/AR/EN strings, and the armed entries are stored so they
 * can be re-armed later without the app being opened.
 */
public final class AdhanScheduler {

    /** Max alarms to arm at once. */
    private static final int MAX_ALARMS = 64;
    /**
     * Both the entry list and the armed-slot count live in this one preferences file.
     */
    private static final String PREFS = "adhan_schedule";
    private static final String KEY_LIST = "list";
    /**
     * Number of slots armed by the last arm call; cancelAll cancels slots 0 to count-1.
     */
    private static final String KEY_COUNT = "count";
    private static final String TAG = "AdhanScheduler";
    /**
     * Slot i uses request code 7000+i, so at most 64 slots use codes 7000 to 7063.
     */
    private static final int REQ_BASE = 7000;

    /** One scheduled adhan. */
    public static final class Entry {
        public String prayer;   // prayer key
        public long at;         // epoch millis at which the adhan should fire
        public String voice;    // adhan voice id
        public String title;
        public String body, prayerAr, prayerEn, timeText;
    }

    private AdhanScheduler() {}

    /**
     * Cancel everything, clear the stored list, then arm the future-only subset
     * (capped). Synchronized so concurrent reschedules can't interleave.
     */
    public static synchronized void schedule(Context ctx, List<Entry> all) {
        // Cancelling first uses the previous count, so slots from an older and longer list are
        // also cleared.
        cancelAll(ctx);
        long now = System.currentTimeMillis();
        List<Entry> future = new ArrayList<>();
        for (Entry e : all) {
            // The size check comes after the add, so the loop stops at exactly 64 kept entries.
            // Entries past the cap are never looked at, even if they lie in the future.
            if (e.at > now) future.add(e);
            if (future.size() >= MAX_ALARMS) break;
        }
        // The list is saved before arming, so the store describes exactly the entries handed to
        // arm.
        saveList(ctx, future);
        arm(ctx, future);
    }

    /**
     * Re-arm adhan alarms from the stored entries, dropping those already past.
     * Does not change which future entries exist.
     */
    public static synchronized void rescheduleFromStore(Context ctx) {
        // The list is read before cancelAll clears it. Future entries are given slots again from 0
        // in stored order, so every slot armed from the old list is cancelled first.
        List<Entry> all = loadList(ctx);
        cancelAll(ctx);
        long now = System.currentTimeMillis();
        List<Entry> future = new ArrayList<>();
        // Entries loaded with at 0, after a missing field, are always dropped as past here.
        for (Entry e : all) if (e.at > now) future.add(e);
        saveList(ctx, future);
        arm(ctx, future);
    }

    /** Cancel every adhan alarm we've armed and clear the stored list. */
    public static synchronized void cancelAll(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int count = p.getInt(KEY_COUNT, 0);
        for (int i = 0; i < count; i++) {
            // An intent without extras still matches the armed one: PendingIntent matching ignores
            // extras and compares the action, the component and the request code.
            am.cancel(pendingIntent(ctx, i, null));
        }
        // apply writes in the background. Callers in this class read the values back through the
        // same SharedPreferences object, which already holds the new values.
        p.edit().putInt(KEY_COUNT, 0).putString(KEY_LIST, "[]").apply();
    }

    private static void arm(Context ctx, List<Entry> future) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Shown as the "next alarm" in the status bar; tapping it opens the app.
        Intent show = new Intent(ctx, MainActivity.class);
        // One shared PendingIntent that opens the app when the user taps the next-alarm info.
        PendingIntent showPi = PendingIntent.getActivity(ctx, 0, show,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        int index = 0;
        for (Entry e : future) {
            PendingIntent pi = pendingIntent(ctx, index, e);
            try {
                // setAlarmClock = exact and allowed to fire during Doze.
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(e.at, showPi), pi);
            } catch (SecurityException se) {
                // Fall back to an exact while-idle alarm, and log the refusal
                // so a missed adhan leaves a trace.
                Log.w(TAG, "setAlarmClock denied, falling back", se);
                // Used when setAlarmClock throws SecurityException; this call can be refused as
                // well, in which case the slot stays unarmed.
                try { am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, e.at, pi); }
                catch (SecurityException inexact) {
                    Log.e(TAG, "exact alarm denied", inexact);
                }
            }
            // The index grows even when both calls were refused, so the stored count covers every
            // slot that was tried.
            index++;
        }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt(KEY_COUNT, index).apply();
    }

    /** Stable PendingIntent per slot so the same slot is reused/cancelled. */
    private static PendingIntent pendingIntent(Context ctx, int index, Entry e) {
        Intent i = new Intent(ctx, AdhanAlarmReceiver.class);
        i.setAction("com.drarolia.islamiccalendar.ADHAN_PLAY");
        if (e != null) {
            i.putExtra("prayer", e.prayer);
            i.putExtra("voice", e.voice);
            i.putExtra("title", e.title);
            i.putExtra("body", e.body);
            i.putExtra("prayerAr", e.prayerAr);
            i.putExtra("prayerEn", e.prayerEn);
            i.putExtra("timeText", e.timeText);
        }
        // The request code separates the slots. FLAG_UPDATE_CURRENT puts the new entry's extras
        // into an existing slot, and FLAG_IMMUTABLE blocks later changes by the receiving side.
        return PendingIntent.getBroadcast(ctx, REQ_BASE + index, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void saveList(Context ctx, List<Entry> list) {
        JSONArray arr = new JSONArray();
        try {
            for (Entry e : list) {
                JSONObject o = new JSONObject();
                o.put("prayer", e.prayer);
                o.put("at", e.at);
                o.put("voice", e.voice);
                o.put("title", e.title);
                o.put("body", e.body);
                o.put("prayerAr", e.prayerAr);
                o.put("prayerEn", e.prayerEn);
                o.put("timeText", e.timeText);
                arr.put(o);
            }
        } catch (JSONException ignored) {}
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_LIST, arr.toString()).apply();
    }

    private static List<Entry> loadList(Context ctx) {
        List<Entry> out = new ArrayList<>();
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A missing key parses as an empty array, which gives an empty list.
        String s = p.getString(KEY_LIST, "[]");
        try {
            JSONArray arr = new JSONArray(s);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Entry e = new Entry();
                e.prayer = o.optString("prayer", "");
                e.at = o.optLong("at", 0);
                e.voice = o.optString("voice", "adhan1");
                e.title = o.optString("title", "");
                e.body = o.optString("body", "");
                e.prayerAr = o.optString("prayerAr", "");
                e.prayerEn = o.optString("prayerEn", "");
                e.timeText = o.optString("timeText", "");
                out.add(e);
            }
        } catch (JSONException ignored) {}
        return out;
    }
}
