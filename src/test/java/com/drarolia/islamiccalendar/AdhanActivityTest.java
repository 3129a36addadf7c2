/*
 * Launches AdhanActivity through Robolectric with the extras an armed alarm carries, then reads
 * the screen by walking its window's view tree for the non-button texts and the resource behind
 * its image. The tests check the window's lock-screen flags and the static visible flag, the
 * defaults used when extras are missing, the refresh on newIntent, and the ways the screen closes.
 * A stop click, a volume key or a media key sends AdhanService an ACTION_STOP start before the
 * screen finishes. An ACTION_FINISHED broadcast only finishes the screen.
 */
package com.drarolia.islamiccalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** The adhan screen as Android launches it: its texts, picture, keys and closing. */
@RunWith(RobolectricTestRunner.class)
public class AdhanActivityTest {

    /**
     * Both fields come from the last launch() and are replaced on each call to it.
     */
    private ActivityController<AdhanActivity> controller;
    private AdhanActivity screen;

    @Before
    public void setUp() {
        // visible is a static that lives on between tests in the same JVM, so it is reset here to
        // keep one test's value from leaking into the next.
        AdhanActivity.visible = false;
    }

    private void launch(Intent intent) {
        // setup() drives create through resume, so the screen is fully shown before any assertion.
        controller = Robolectric.buildActivity(AdhanActivity.class, intent).setup();
        screen = controller.get();
    }

    /**
     * The voice extra picks the picture. In these tests adhan2 and adhan3 give the Makkah image,
     * while adhan1 or no voice give the Madinah image.
     */
    private static Intent details(String voice) {
        return new Intent().putExtra("prayerAr", "العشاء").putExtra("prayerEn", "Isha")
                .putExtra("timeText", "19:05").putExtra("voice", voice);
    }

    /**
     * Collects v and all of its descendants in depth-first pre-order, and returns the same out
     * list it was given.
     */
    private List<View> views(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View v : views(screen.getWindow().getDecorView(), new ArrayList<>())) {
            // Buttons are TextViews, so they are excluded to keep the stop button's label out of
            // the screen texts.
            if (v instanceof TextView && !(v instanceof Button)) texts.add(((TextView) v).getText().toString());
        }
        return texts;
    }

    private int picture() {
        for (View v : views(screen.getWindow().getDecorView(), new ArrayList<>())) {
            // Returns the first ImageView found in pre-order, and fails the test if the screen has
            // none.
            if (v instanceof ImageView) return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
        }
        throw new AssertionError("no picture");
    }

    private void assertStopSentAndClosed() {
        ShadowApplication app = shadowOf(screen.getApplication());
        // The stop reaches the service as a service start with ACTION_STOP, which must be the next
        // started service recorded.
        assertEquals(AdhanService.ACTION_STOP, app.getNextStartedService().getAction());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void showsThePrayerOverTheLockScreen() {
        launch(details("adhan2"));
        List<String> texts = texts();
        assertTrue(texts.contains("صلاة العشاء"));
        assertTrue(texts.contains("Isha prayer"));
        assertTrue(texts.contains("19:05"));
        assertTrue(texts.contains("المسجد الحرام · مكة المكرمة"));
        assertEquals(R.drawable.adhan_makkah, picture());
        assertTrue(shadowOf(screen).getShowWhenLocked());
        assertTrue(shadowOf(screen).getTurnScreenOn());
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // visible is true while the screen is resumed and false again after pause.
        assertTrue(AdhanActivity.visible);
        controller.pause();
        assertFalse(AdhanActivity.visible);
    }

    @Test
    public void missingDetailsShowDefaultsAndMadinah() {
        launch(new Intent());
        List<String> texts = texts();
        assertTrue(texts.contains("الأذان"));
        assertTrue(texts.contains("Adhan"));
        assertTrue(texts.contains("المسجد النبوي · المدينة المنورة"));
        assertEquals(R.drawable.adhan_madinah, picture());
    }

    @Test
    public void newLaunchRefreshesTheTexts() {
        launch(details("adhan1"));
        assertEquals(R.drawable.adhan_madinah, picture());
        // The new intent has no prayerAr, so the Arabic text falls back to its default, and the
        // adhan3 voice switches the picture.
        controller.newIntent(new Intent().putExtra("prayerEn", "Fajr").putExtra("voice", "adhan3"));
        assertTrue(texts().contains("Fajr prayer"));
        assertTrue(texts().contains("الأذان"));
        assertEquals(R.drawable.adhan_makkah, picture());
    }

    @Test
    public void stopButtonSendsStopAndCloses() {
        launch(details("adhan1"));
        for (View v : views(screen.getWindow().getDecorView(), new ArrayList<>())) {
            if (v instanceof Button) v.performClick();
        }
        assertStopSentAndClosed();
    }

    @Test
    public void volumeAndMediaKeysSendStopAndCloseOtherKeysDoNot() {
        launch(details("adhan1"));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        // A camera key press starts no service.
        assertNull(shadowOf(screen.getApplication()).getNextStartedService());
        for (int key : new int[] {KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE}) {
            // Relaunched for each key, because the previous pass closed the screen. Key-up is
            // consumed but closes nothing; only key-down sends the stop.
            launch(details("adhan1"));
            assertTrue(screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key)));
            assertFalse(screen.isFinishing());
            assertTrue(screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)));
            assertStopSentAndClosed();
        }
    }

    @Test
    public void adhanFinishedClosesTheScreen() {
        launch(details("adhan1"));
        // setPackage keeps the broadcast inside the app. idle then delivers it on the main looper.
        screen.sendBroadcast(new Intent(AdhanService.ACTION_FINISHED).setPackage(screen.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
