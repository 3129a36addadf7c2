/*
 * Runs AdhanService under Robolectric with a play intent, then triggers each way playback can end
 * or change. These are the notification's stop action, player completion and error, media-session
 * controls, volume broadcasts, settings changes, screen on and off, unlock, and audio focus.
 * Private state is reached by reflection: the service's player and mediaSession fields, and the
 * callback and volume provider inside MediaSession. ended() is the common check for a full ending.
 * Time rules are tested by advancing the main looper's clock with idleFor rather than by sleeping.
 */
package com.drarolia.islamiccalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.VolumeProvider;
import android.media.session.MediaSession;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AdhanService as Android runs it: playback, its ending paths, dismiss rules and audio focus. */
@RunWith(RobolectricTestRunner.class)
public class AdhanServiceTest {

    private Application app;
    private ServiceController<AdhanService> controller;
    private AdhanService service;
    /**
     * Counts the ACTION_FINISHED broadcasts received. Tests that start the service more than once
     * reset it first, so ended() can demand exactly one.
     */
    private int finishedBroadcasts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // visible is a static, and these tests show the service's screen-on and screen-off rules
        // depend on it, so each test starts with it false.
        AdhanActivity.visible = false;
        // Clips report a length of sixty seconds, longer than any clock advance here, so
        // completion never happens by itself.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Names each clip by where it starts in the resource package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "clip@" + offset);
        // Registered on the application, so it keeps counting across every service instance a test
        // builds.
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { finishedBroadcasts++; }
        }, new IntentFilter(AdhanService.ACTION_FINISHED), Context.RECEIVER_NOT_EXPORTED);
    }

    private static Intent play(String voice, boolean fullscreen) {
        return new Intent(AdhanService.ACTION_PLAY)
                .putExtra("voice", voice).putExtra("title", "Asr").putExtra("body", "Time for Asr")
                .putExtra("prayerAr", "العصر").putExtra("prayerEn", "Asr").putExtra("timeText", "15:30")
                .putExtra("fullscreen", fullscreen);
    }

    private void start(Intent intent) {
        // Each call builds, creates and starts a new service instance with start id 1, so tests
        // that start more than once begin fresh.
        controller = Robolectric.buildService(AdhanService.class, intent).create().startCommand(0, 1);
        service = controller.get();
    }

    private void after(long millis) {
        // Advances the looper's clock by millis, running every delayed task that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) {
        // getDeclaredField looks only at the runtime class itself. A reflection failure becomes an
        // AssertionError, so the test fails with its cause.
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private MediaPlayer player() {
        return field(service, "player");
    }

    private MediaSession.Callback sessionCallback() {
        // Reads the service's mediaSession, then its mCallback, then that object's own mCallback,
        // which is the MediaSession.Callback the service set.
        return field(field(field(service, "mediaSession"), "mCallback"), "mCallback");
    }

    private boolean ended() {
        // Idles first so that any stop work the service posted has run.
        shadowOf(Looper.getMainLooper()).idle();
        // A full ending means the player field is cleared, the service stopped itself, exactly one
        // ACTION_FINISHED broadcast was sent, foreground was stopped and the notification was
        // removed.
        return player() == null && shadowOf(service).isStoppedBySelf() && finishedBroadcasts == 1
                && shadowOf(service).isForegroundStopped() && shadowOf(service).getNotificationShouldRemoved();
    }

    private DataSource clip(int resId) throws Exception {
        try (AssetFileDescriptor afd = app.getResources().openRawResourceFd(resId)) {
            // Names the expected clip by its raw resource's start offset, in the same form as
            // setUp's transform, so it can be compared with the player's data source.
            return DataSource.toDataSource("clip@" + afd.getStartOffset());
        }
    }

    @Test
    public void playsInTheForegroundUntilTheStopAction() throws Exception {
        start(play("adhan2", true));

        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("adhan-alarm-v2", n.getChannelId());
        assertEquals("Asr", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Time for Asr", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(n.fullScreenIntent);
        assertEquals("إيقاف الأذان · Stop", n.actions[0].title.toString());
        assertTrue(player().isPlaying());
        assertEquals(clip(R.raw.adhan2), shadowOf(player()).getDataSource());
        MediaSession session = field(service, "mediaSession");
        assertTrue(session.isActive());
        ShadowAudioManager.AudioFocusRequest focus =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest();
        // The service asks for transient exclusive focus.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE, focus.durationHint);

        // The stop intent is taken from the notification's first action and delivered as a second
        // start command.
        Intent stop = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        controller.withIntent(stop).startCommand(0, 2);
        assertTrue(ended());
    }

    @Test
    public void clipFollowsTheVoiceAndFullScreenOnlyWhenAsked() throws Exception {
        // A null voice plays adhan1, and fullscreen false leaves the notification with no
        // full-screen intent.
        start(play(null, false));
        assertEquals(clip(R.raw.adhan1), shadowOf(player()).getDataSource());
        assertNull(shadowOf(service).getLastForegroundNotification().fullScreenIntent);
        // A new play intent while playing switches the clip. The unknown voice adhan9 falls back
        // to adhan1.
        controller.withIntent(play("adhan3", false)).startCommand(0, 2);
        assertEquals(clip(R.raw.adhan3), shadowOf(player()).getDataSource());
        controller.withIntent(play("adhan9", false)).startCommand(0, 3);
        assertEquals(clip(R.raw.adhan1), shadowOf(player()).getDataSource());
    }

    @Test
    public void endsOnCompletionErrorAndMediaSessionControls() {
        // Six separate ways to end playback. Each one starts a fresh service and expects the full
        // ending.
        List<Consumer<AdhanServiceTest>> enders = List.of(
                t -> shadowOf(t.player()).invokeCompletionListener(),
                t -> shadowOf(t.player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0),
                t -> t.sessionCallback().onStop(),
                t -> t.sessionCallback().onPause(),
                t -> t.sessionCallback().onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                        .putExtra(Intent.EXTRA_KEY_EVENT,
                                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK))),
                t -> ((VolumeProvider) field(t.field(t.service, "mediaSession"), "mVolumeProvider"))
                        .onAdjustVolume(AudioManager.ADJUST_LOWER));
        for (Consumer<AdhanServiceTest> ender : enders) {
            finishedBroadcasts = 0;
            start(play("adhan1", false));
            ender.accept(this);
            assertTrue(ended());
        }
    }

    @Test
    public void mediaKeyUpAndOtherKeysDoNotEnd() {
        start(play("adhan1", false));
        // A stop key-up and a next key-down both leave playback running.
        sessionCallback().onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(
                Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP)));
        sessionCallback().onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(
                Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
        assertTrue(player().isPlaying());
    }

    @Test
    public void volumeChangeEndsOnlyAfterOneSecond() {
        start(play("adhan1", false));
        Intent alarmVolume = new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_ALARM);
        // An alarm-volume change at 800 ms is ignored, and so is a ring-stream change. At 1200 ms,
        // a change with no stream type is still ignored, but an alarm-stream change ends playback.
        after(800);
        broadcast(alarmVolume);
        broadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_RING));
        assertTrue(player().isPlaying());
        after(400);
        broadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        assertTrue(player().isPlaying());
        broadcast(alarmVolume);
        assertTrue(ended());
    }

    @Test
    public void alarmVolumeSettingChangeEnds() {
        start(play("adhan1", false));
        // At 1.2 s, a settings change with no actual volume change keeps playback going. After the
        // alarm volume is raised by three, the next change notice ends it.
        after(1200);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        service.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player().isPlaying());
        audio.setStreamVolume(AudioManager.STREAM_ALARM, audio.getStreamVolume(AudioManager.STREAM_ALARM) + 3, 0);
        service.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        assertTrue(ended());
    }

    @Test
    public void screenOnEndsAfterGraceWhenTheAdhanScreenStaysHidden() {
        start(play("adhan1", false));
        // A screen-on at 1 s is followed by another second of playing. At 5 s, a screen-on while
        // visible is set keeps playback going past 800 ms. At 5.8 s, a screen-on while hidden ends
        // playback 800 ms later: it is still playing at 700 ms and has ended at 800 ms.
        after(1000);
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        after(1000);
        assertTrue(player().isPlaying());

        after(3000);
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        AdhanActivity.visible = true;
        after(800);
        assertTrue(player().isPlaying());

        AdhanActivity.visible = false;
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        after(700);
        assertTrue(player().isPlaying());
        after(100);
        assertTrue(ended());
    }

    @Test
    public void screenOffEndsWithinThirtySecondsOrWhileTheAdhanScreenShows() {
        start(play("adhan1", false));
        // A screen-off at 29 s ends playback. In the second run, a screen-off at 31 s does not,
        // unless the adhan screen is visible.
        after(29000);
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(ended());

        finishedBroadcasts = 0;
        start(play("adhan1", false));
        after(31000);
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(player().isPlaying());
        AdhanActivity.visible = true;
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(ended());

        // The screen was off at start, so the thirty-second rule does not apply.
        finishedBroadcasts = 0;
        AdhanActivity.visible = false;
        // Marks the device as not interactive before the service starts, so the service begins
        // with the screen off.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        start(play("adhan1", false));
        after(5000);
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(player().isPlaying());
    }

    @Test
    public void unlockOpensTheAdhanScreenOnceAndRepostsTheNotification() {
        start(play("adhan1", true));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // An unlock opens AdhanActivity with the prayer extras and reposts notification 424242
        // with a full-screen intent. A second unlock opens nothing, and playback continues.
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(AdhanActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("العصر", screen.getStringExtra("prayerAr"));
        assertNotNull(shadowOf(nm).getNotification(424242).fullScreenIntent);
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(player().isPlaying());
    }

    @Test
    public void audioFocusLossesDuckPauseAndEnd() {
        start(play("adhan1", false));
        // The focus listener is taken from the last focus request the service made.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager)
                app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // Ducking lowers the volume to 0.25 and a transient loss pauses playback. Regaining focus
        // restores volume 1 and resumes, and a permanent loss ends playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.25f, shadowOf(player()).getLeftVolume(), 0f);
        assertTrue(player().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(player()).getLeftVolume(), 0f);
        assertTrue(player().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(ended());
    }
}
