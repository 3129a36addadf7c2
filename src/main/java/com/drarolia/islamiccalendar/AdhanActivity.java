/*
 * Shows a full-screen adhan screen that can appear over the lock screen, wake the display and keep
 * it on while the adhan plays. onCreate builds the views in code, fills them from the launching
 * intent's extras, and listens for an in-app finished broadcast that closes the screen. The STOP
 * button, the volume keys and the media or headset keys all send a stop action to AdhanService and
 * then close the screen. The fields holding views are set by buildLayout, so it must run before
 * applyExtras or onResume touch them.
 */
package com.drarolia.islamiccalendar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Full-screen adhan screen, shown over the lock screen, with a STOP button so
 * the user can always end the adhan. Launched from a fired adhan alarm
 * ({@link AdhanAlarmReceiver}); closes itself when the adhan finishes.
 */
public class AdhanActivity extends Activity {

    /** Set while this screen is on-screen. */
    public static volatile boolean visible = false;

    /**
     * Dynamically registered in onCreate for the finished action only, so any broadcast it gets
     * means playback ended and the screen should close.
     */
    private final BroadcastReceiver finishedReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            finish();
        }
    };

    /**
     * Background picture, swapped per voice in applyExtras and animated in onResume; the text
     * views below are refilled on every new intent.
     */
    private ImageView bgView;
    private TextView prayerArView, prayerEnView, timeView, placeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Appear over the keyguard and wake the screen — the user shouldn't have
        // to unlock just to find the stop button for an adhan that's blaring.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // API 27 added activity-level methods that replace the deprecated window flags used in
            // the else branch.
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Applied on every API level because there is no activity-level replacement for keeping
        // the screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The layout must exist before applyExtras, which writes into the view fields it assigns.
        setContentView(buildLayout());
        applyExtras(getIntent());

        IntentFilter f = new IntentFilter("com.drarolia.islamiccalendar.ADHAN_FINISHED");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; from API 33 a
            // dynamic receiver must state its export choice.
            registerReceiver(finishedReceiver, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // ContextCompat takes the same flag on older releases.
            ContextCompat.registerReceiver(this, finishedReceiver, f,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared again in onPause, so the flag is true only between resume and pause.
        visible = true;
        // Slow push-in on the background picture so the scene isn't static.
        ScaleAnimation kenBurns = new ScaleAnimation(
                1f, 1.08f, 1f, 1.08f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // Scales from 1.0 to 1.08 around the centre over 24 seconds, and fillAfter holds the 8%
        // zoom once it ends. It starts again on every resume.
        kenBurns.setDuration(24000);
        kenBurns.setFillAfter(true);
        bgView.startAnimation(kenBurns);
    }

    @Override
    protected void onPause() {
        visible = false;
        super.onPause();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The key handling below returns true for both the down and the up event, so the system
        // never changes the volume or passes media keys on. Stopping happens only on ACTION_DOWN,
        // so one press sends one stop request.
        int code = event.getKeyCode();
        if (code == KeyEvent.KEYCODE_VOLUME_UP
                || code == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) stopAdhanAndFinish();
            return true;
        }
        if (code == KeyEvent.KEYCODE_HEADSETHOOK
                || code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || code == KeyEvent.KEYCODE_MEDIA_STOP
                || code == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) stopAdhanAndFinish();
            return true;
        }
        // All other keys, such as back, keep their default handling.
        return super.dispatchKeyEvent(event);
    }

    private void stopAdhanAndFinish() {
        // The stop request goes to the service first, then the screen closes. Finishing alone
        // would leave the audio playing.
        startService(new Intent(this, AdhanService.class)
                .setAction("com.drarolia.islamiccalendar.ADHAN_STOP"));
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest launch instead of the first, and the views
        // are refreshed from its extras.
        setIntent(intent);
        applyExtras(intent);
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example if onCreate failed before registering, so that case is ignored
        // here.
        try { unregisterReceiver(finishedReceiver); } catch (IllegalArgumentException ignored) {}
        super.onDestroy();
    }

    /** Apply whatever prayer details the launching alarm (or notification) passed. */
    private void applyExtras(Intent intent) {
        // A null intent leaves every value null, which gives the default texts, an empty time and
        // the Madinah picture.
        String ar = intent != null ? intent.getStringExtra("prayerAr") : null;
        String en = intent != null ? intent.getStringExtra("prayerEn") : null;
        String ts = intent != null ? intent.getStringExtra("timeText") : null;
        String voice = intent != null ? intent.getStringExtra("voice") : null;
        // adhan2 and adhan3 get the Makkah scene; every other voice gets Madinah.
        boolean madinah = !"adhan2".equals(voice) && !"adhan3".equals(voice);

        // Example: voice "adhan3" gives madinah false, so the Makkah drawable and its caption are
        // shown. A null or unknown voice gets Madinah.
        bgView.setImageResource(madinah ? R.drawable.adhan_madinah : R.drawable.adhan_makkah);
        placeView.setText(madinah ? "المسجد النبوي · المدينة المنورة" : "المسجد الحرام · مكة المكرمة");

        // A null or empty name falls back to the generic Arabic and English labels. The time line
        // only checks for null, because an empty string already shows nothing.
        prayerArView.setText(ar != null && !ar.isEmpty() ? "صلاة " + ar : "الأذان");
        prayerEnView.setText(en != null && !en.isEmpty() ? en + " prayer" : "Adhan");
        timeView.setText(ts != null ? ts : "");
    }

    /** Screen palette. */
    private static final int GOLD      = Color.parseColor("#D9A441");
    private static final int CREAM     = Color.parseColor("#F6F1E7");
    private static final int DEEP      = Color.parseColor("#0B3D2E");

    private View buildLayout() {
        // Children of the FrameLayout stack in the order added: picture, then scrim, then the text
        // column on top.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(DEEP);

        bgView = new ImageView(this);
        bgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bgView.setImageResource(R.drawable.adhan_madinah); // ImageView scaled centre-crop behind a dark overlay for legible text
        root.addView(bgView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Dark top-to-bottom scrim so the text stays readable over the picture.
        View scrim = new View(this);
        // Four ARGB black stops spread evenly from top to bottom. The last stop has the highest
        // alpha, so the bottom area with the button is darkest.
        GradientDrawable shade = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{
                        Color.parseColor("#99000000"),
                        Color.parseColor("#33000000"),
                        Color.parseColor("#66000000"),
                        Color.parseColor("#E6000000")
                });
        shade.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        scrim.setBackground(shade);
        root.addView(scrim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        // Padding is in dp, converted to pixels for the current screen density.
        col.setPadding(dp(32), dp(56), dp(32), dp(40));

        // ── Title wordmark ──
        TextView brand = new TextView(this);
        brand.setText("نور · Noor");
        brand.setTextColor(GOLD);
        brand.setTextSize(20f);
        brand.setGravity(Gravity.CENTER);
        col.addView(brand, wrap());

        // This zero-height spacer with weight 1 takes all spare height, which keeps the brand at
        // the top and pushes everything below it to the bottom of the column.
        col.addView(new View(this), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        TextView hour = new TextView(this);
        hour.setText("حان الآن وقت");
        hour.setTextColor(CREAM);
        hour.setTextSize(20f);
        hour.setGravity(Gravity.CENTER);
        col.addView(hour, wrap());

        prayerArView = new TextView(this);
        prayerArView.setTextColor(Color.WHITE);
        prayerArView.setTextSize(52f);
        prayerArView.setTypeface(Typeface.DEFAULT_BOLD);
        prayerArView.setGravity(Gravity.CENTER);
        prayerArView.setShadowLayer(12f, 0f, 2f, Color.parseColor("#80000000"));
        LinearLayout.LayoutParams arp = wrap();
        arp.topMargin = dp(6);
        col.addView(prayerArView, arp);

        prayerEnView = new TextView(this);
        prayerEnView.setTextColor(CREAM);
        prayerEnView.setTextSize(20f);
        prayerEnView.setGravity(Gravity.CENTER);
        col.addView(prayerEnView, wrap());

        timeView = new TextView(this);
        timeView.setTextColor(GOLD);
        timeView.setTextSize(30f);
        timeView.setTypeface(Typeface.DEFAULT_BOLD);
        timeView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tp = wrap();
        tp.topMargin = dp(10);
        col.addView(timeView, tp);

        placeView = new TextView(this);
        placeView.setTextColor(CREAM);
        placeView.setTextSize(15f);
        placeView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams pp = wrap();
        pp.topMargin = dp(6);
        col.addView(placeView, pp);

        Button stop = new Button(this);
        stop.setText("إيقاف الأذان · Stop");
        stop.setTextSize(20f);
        stop.setTextColor(DEEP);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(GOLD);
        bg.setCornerRadius(dp(16));
        stop.setBackground(bg);
        // Same path as the hardware keys: stop the service, then finish.
        stop.setOnClickListener(v -> stopAdhanAndFinish());
        // Full width at a fixed 64 dp height, so the button stays a large target on any screen.
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(64));
        sp.topMargin = dp(32);
        col.addView(stop, sp);

        TextView hint = new TextView(this);
        hint.setText("أي زرار صوت أو زرار الباور يقفل الأذان · Any volume or power button stops the adhan");
        hint.setTextColor(CREAM);
        hint.setTextSize(13f);
        hint.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hp = wrap();
        hp.topMargin = dp(16);
        col.addView(hint, hp);

        root.addView(col, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    /**
     * Full width with wrap-content height; centre gravity on each TextView then centres its text
     * across the column.
     */
    private LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private int dp(int v) {
        // Converts dp to pixels and rounds. Example: density 2.625 gives dp(16) = 42 and dp(32) =
        // 84.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
