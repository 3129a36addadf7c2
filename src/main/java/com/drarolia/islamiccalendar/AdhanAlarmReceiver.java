/*
 * Turns a fired adhan alarm into two launches. It starts AdhanService with the play action and the
 * alarm's prayer extras copied over. It then tries to open AdhanActivity with the subset of extras
 * that screen shows. If the activity launch throws, the service start has already happened, so the
 * adhan still plays.
 */
package com.drarolia.islamiccalendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives the exact-time adhan alarm and hands playback to {@link AdhanService}.
 * Scheduled by {@link AdhanScheduler} via setAlarmClock.
 */
public class AdhanAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent in) {
        // Start playback.
        Intent svc = new Intent(context, AdhanService.class);
        // The service reads the action to choose play rather than stop; a null incoming intent
        // still starts playback, just without prayer details.
        svc.setAction("com.drarolia.islamiccalendar.ADHAN_PLAY");
        if (in != null) {
            svc.putExtra("prayer", in.getStringExtra("prayer"));
            svc.putExtra("voice", in.getStringExtra("voice"));
            svc.putExtra("title", in.getStringExtra("title"));
            svc.putExtra("body", in.getStringExtra("body"));
            // Carry the per-prayer AR/EN/time details along.
            svc.putExtra("prayerAr", in.getStringExtra("prayerAr"));
            svc.putExtra("prayerEn", in.getStringExtra("prayerEn"));
            svc.putExtra("timeText", in.getStringExtra("timeText"));
        }
        // Always set here, because every alarm-triggered adhan asks the service for the
        // full-screen treatment.
        svc.putExtra("fullscreen", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a background start must go through startForegroundService, and the
            // service then has a limited time to call startForeground.
            context.startForegroundService(svc);
        } else {
            context.startService(svc);
        }

        // Best-effort: pop the full-screen stop screen. The system may refuse a
        // background activity launch, so any failure is ignored.
        try {
            Intent act = new Intent(context, AdhanActivity.class);
            // NEW_TASK is needed to start an activity from a receiver context; CLEAR_TOP removes
            // activities above an existing instance of the screen in its task.
            act.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (in != null) {
                act.putExtra("prayerAr", in.getStringExtra("prayerAr"));
                act.putExtra("prayerEn", in.getStringExtra("prayerEn"));
                act.putExtra("timeText", in.getStringExtra("timeText"));
                act.putExtra("voice", in.getStringExtra("voice"));
            }
            context.startActivity(act);
        } catch (Exception ignored) {}
    }
}
