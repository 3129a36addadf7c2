/*
 * Capacitor bridge that lets the web layer control exact-time adhans. Schedule calls turn each
 * JSON item into an AdhanScheduler entry and hand the whole list to the scheduler, which replaces
 * every earlier alarm. Play and stop calls send intents with play or stop actions straight to
 * AdhanService. The full-screen permission methods report whether the screen may be shown and open
 * the matching system settings page.
 */
package com.drarolia.islamiccalendar;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Capacitor entry points for the exact-time adhan system. The scheduling work
 * is in the static {@link AdhanScheduler}; playback is in {@link AdhanService}.
 */
@CapacitorPlugin(name = "Adhan")
public class AdhanPlugin extends Plugin {

    /**
     * Arm the exact-time adhan alarms. web passes:
     * { "adhans": [{ "prayer": "Fajr", "at": 1700000000000, "voice": "adhan1" }, ...] }
     */
    @PluginMethod
    public void scheduleAdhans(PluginCall call) {
        // A missing or null array leaves the list empty, so schedule still runs and clears all
        // earlier alarms, and the call resolves with scheduled 0.
        JSArray arr = call.getArray("adhans");
        List<AdhanScheduler.Entry> list = new ArrayList<>();
        if (arr != null) {
            try {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    AdhanScheduler.Entry e = new AdhanScheduler.Entry();
                    e.prayer = o.optString("prayer", "");
                    e.at = o.optLong("at", 0);
                    // Defaults match AdhanScheduler.loadList, so an entry looks the same whether
                    // it comes from the web or from storage.
                    e.voice = o.optString("voice", "adhan1");
                    e.title = o.optString("title", "");
                    e.body = o.optString("body", "");
                    e.prayerAr = o.optString("prayerAr", "");
                    e.prayerEn = o.optString("prayerEn", "");
                    e.timeText = o.optString("timeText", "");
                    // Items with a missing or non-positive time are dropped here. Past times and
                    // the 64-alarm cap are applied later by the scheduler, so the reported count
                    // can be higher than the number of alarms armed.
                    if (e.at > 0) list.add(e);
                }
            } catch (JSONException ex) {
                // One malformed element rejects the whole call before schedule runs, so the alarms
                // that were already armed stay in place.
                call.reject("bad adhans payload", ex);
                return;
            }
        }
        AdhanScheduler.schedule(getContext(), list);
        JSObject ret = new JSObject();
        ret.put("scheduled", list.size());
        call.resolve(ret);
    }

    /** Cancel any pending adhan alarms. */
    @PluginMethod
    public void cancelAdhans(PluginCall call) {
        AdhanScheduler.cancelAll(getContext());
        call.resolve();
    }

    /** Play an adhan immediately (no alarm). */
    @PluginMethod
    public void playNow(PluginCall call) {
        Intent svc = new Intent(getContext(), AdhanService.class);
        svc.setAction("com.drarolia.islamiccalendar.ADHAN_PLAY");
        // Every value has a default, so an empty call plays voice adhan1 with the generic title
        // and blank prayer details.
        svc.putExtra("voice", call.getString("voice", "adhan1"));
        svc.putExtra("prayer", call.getString("prayer", ""));
        svc.putExtra("title", call.getString("title", "الأذان — Adhan"));
        svc.putExtra("body", call.getString("body", ""));
        svc.putExtra("prayerAr", call.getString("prayerAr", ""));
        svc.putExtra("prayerEn", call.getString("prayerEn", ""));
        svc.putExtra("timeText", call.getString("timeText", ""));
        svc.putExtra("fullscreen", true);
        // Starts playback in the foreground, the same way the alarm receiver does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getContext().startForegroundService(svc);
        else getContext().startService(svc);
        call.resolve();
    }

    /**
     * Whether the app may currently show full-screen intents. On Android 14+
     * this is a user-revocable special access; before that it is always granted.
     */
    @PluginMethod
    public void canUseFullScreenIntent(PluginCall call) {
        boolean granted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationManager nm = (NotificationManager)
                    getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // A missing NotificationManager counts as not granted.
            granted = nm != null && nm.canUseFullScreenIntent();
        } else {
            granted = true;
        }
        JSObject r = new JSObject();
        r.put("granted", granted);
        call.resolve(r);
    }

    /** Open the system settings for "Show full screen notifications" (Android 14+),
     *  falling back to the app's notification settings. */
    @PluginMethod
    public void openFullScreenSettings(PluginCall call) {
        Context ctx = getContext();
        String pkg = ctx.getPackageName();
        Intent i = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // The package: URI opens the page for this app rather than the global list.
            i = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:" + pkg));
        }
        if (i != null) {
            // If the API 34 page cannot be opened, control falls through to the app notification
            // settings.
            try { ctx.startActivity(i); call.resolve(); return; } catch (Exception ignored) {}
        }
        try {
            Intent fb = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, pkg);
            ctx.startActivity(fb);
            call.resolve();
        } catch (Exception e) {
            // Rejects only when neither settings screen could be opened.
            call.reject("could not open settings", e);
        }
    }

    @PluginMethod
    public void stopAdhan(PluginCall call) {
        Intent svc = new Intent(getContext(), AdhanService.class);
        svc.setAction("com.drarolia.islamiccalendar.ADHAN_STOP");
        // Sends the stop action with a plain startService, and resolves without waiting for
        // playback to end.
        getContext().startService(svc);
        call.resolve();
    }
}
