/*
 * Plays the adhan as a foreground service. onStartCommand caches the intent's extras, posts the
 * notification and calls play. play records the start-time state, takes exclusive transient audio
 * focus, opens a media session, registers the dismiss receiver and volume observer, then prepares
 * and starts a MediaPlayer from a raw resource. Every way the adhan can end funnels into
 * stopPlayback: the Stop intent, completion, a player error, permanent focus loss, media-session
 * commands, or the screen and volume rules. stopPlayback tears these down, broadcasts
 * ACTION_FINISHED and stops the service. The handlers share startElapsedMs, screenWasOnAtStart,
 * userWokeScreen and the last* fields, and play resets them before it registers the handlers.
 */
package com.drarolia.islamiccalendar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.VolumeProvider;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;

/**
 * Plays the adhan through the ALARM usage inside a foreground MediaPlayer
 * service, with a Stop action on the notification and playback-style
 * controls on the lock screen.
 *
 * Audio focus is requested as AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE. A
 * duckable focus loss lowers the volume, a transient loss pauses, and a
 * permanent loss ends the adhan.
 *
 * Screen off/on, unlock and volume changes are treated as the user
 * dismissing the adhan, following the rules in the handlers below.
 */
public class AdhanService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * Carried by the notification's Stop PendingIntent back into onStartCommand, which then stops
	 * instead of playing.
	 */
	public static final String ACTION_STOP = "com.drarolia.islamiccalendar.ADHAN_STOP";
	public static final String ACTION_PLAY = "com.drarolia.islamiccalendar.ADHAN_PLAY";
	/**
	 * Broadcast by stopPlayback on every ending path, limited to this package with setPackage.
	 */
	public static final String ACTION_FINISHED = "com.drarolia.islamiccalendar.ADHAN_FINISHED";

	/**
	 * Only "adhan2" and "adhan3" select other clips in rawResId; null or any other value plays
	 * adhan1.
	 */
	public static final String EXTRA_VOICE = "voice";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_BODY = "body";
	public static final String EXTRA_PRAYER_AR = "prayerAr";
	public static final String EXTRA_PRAYER_EN = "prayerEn";
	public static final String EXTRA_TIME_TEXT = "timeText";
	/**
	 * Read with a default of false. When true, the notification gets a full-screen intent and the
	 * service also tries a delayed direct launch of AdhanActivity.
	 */
	public static final String EXTRA_FULLSCREEN = "fullscreen";

	private static final String TAG = "AdhanService";
	/**
	 * ensureChannel returns early when this id already exists, so edits to the channel settings
	 * only reach devices where the channel has not been created yet.
	 */
	private static final String CHANNEL_ID = "adhan-alarm-v2";
	/**
	 * Shared by startForeground and the re-notify in onUserPresent, so the unlock path replaces
	 * the foreground notification instead of adding a second one.
	 */
	private static final int NOTIF_ID = 424242;
	/**
	 * Fraction of full player volume used while ducked; AUDIOFOCUS_GAIN restores 1.0.
	 */
	private static final float DUCK_VOLUME = 0.25f;
	/**
	 * Matched as raw strings because the receiver filters on this action and reads the stream type
	 * from the extra below.
	 */
	private static final String ACTION_VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION";
	private static final String EXTRA_VOLUME_STREAM = "android.media.EXTRA_VOLUME_STREAM_TYPE";
	/** Grace period after starting during which volume changes must not
	 * silence the adhan. */
	private static final long VOLUME_GRACE_MS = 1000L;
	/** Grace period after starting during which a SCREEN_ON is ignored. */
	private static final long SCREEN_GRACE_MS = 1500L;
	/** Delay before reacting to SCREEN_ON. Launching the full-screen adhan Activity
	 * also turns the display on, so after this delay the event is only treated as
	 * the user waking the screen if the adhan screen is still not visible. */
	private static final long SCREEN_RECHECK_MS = 800L;
	/** Window after starting in which a screen-off (when the screen was on at
	 * start) stops the adhan. */
	private static final long SCREEN_OFF_PRESS_WINDOW_MS = 30000L;

	/** Track whether we're paused due to focus loss (so we know when to resume) */
	private boolean pausedByFocusLoss = false;
	/** Track whether currently ducked (for resume volume) */
	private boolean ducked = false;
	/** Whether the dismiss receiver and the Settings-volume observer are registered. */
	private boolean dismissHandlersRegistered = false;
	/** elapsedRealtime when playback started — drives the grace periods. */
	private long startElapsedMs = 0;
	/** The launch intent asked for the fullscreen adhan screen (drives the
	 * launch of the adhan screen on unlock). */
	private boolean fullscreenWanted = false;
	/**
	 * Captured from isInteractive in play; it enables the 30-second screen-off rule in
	 * onScreenOff.
	 */
	private boolean screenWasOnAtStart = false;
	/**
	 * Set only by the delayed SCREEN_ON check; after that, any screen-off stops the adhan.
	 */
	private boolean userWokeScreen = false;
	/**
	 * Makes onUserPresent act at most once per play call.
	 */
	private boolean userPresentHandled = false;
	/**
	 * -1 means no baseline yet, so the observer records a volume before it compares.
	 */
	private int lastAlarmVolume = -1;

	/**
	 * Non-null only while an adhan is active; the receiver, observer, focus listener and delayed
	 * callbacks all use it as the "still playing" test.
	 */
	private MediaPlayer player;
	private AudioManager audioManager;
	/**
	 * Kept so the same request object can be passed to abandonAudioFocusRequest.
	 */
	private AudioFocusRequest focusRequest;
	private MediaSession mediaSession;
	/**
	 * Values from the latest start intent, reused by the unlock launch, the delayed launch and
	 * re-posted notifications.
	 */
	private String lastTitle, lastBody, lastPrayerAr, lastPrayerEn, lastTimeText, lastVoice;

	/**
	 * Main-looper handler shared by the delayed callbacks and volumeObserver.
	 * unregisterDismissHandlers clears all its messages, which also cancels a pending screen
	 * recheck or delayed launch.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/** Milliseconds since playback started. */
	private long elapsedMs() { return SystemClock.elapsedRealtime() - startElapsedMs; }

	/**
	 * Volume changes in the first second are ignored. Example: a change at 800 ms is ignored,
	 * while one at 1200 ms stops the adhan.
	 */
	private void onVolumeChanged() {
		if (elapsedMs() > VOLUME_GRACE_MS) stopPlayback();
	}

	/**
	 * Example: a SCREEN_ON at 1 s is ignored. One at 5 s with the adhan screen hidden schedules a
	 * check 800 ms later.
	 */
	private void onScreenOn() {
		// Ignore SCREEN_ON during the start-up grace period or while the adhan
		// screen is showing.
		if (elapsedMs() <= SCREEN_GRACE_MS || AdhanActivity.visible) return;
		// See SCREEN_RECHECK_MS: without a delay, the SCREEN_ON caused by
		// launching AdhanActivity itself reads as "the user woke the screen".
		handler.postDelayed(() -> {
			// The player may have stopped during the delay, or AdhanActivity may have come up in
			// that time; either way the wake was not the user's.
			if (player == null || AdhanActivity.visible) return;
			// Marks the screen as user-woken so a later screen-off also stops (see onScreenOff).
			userWokeScreen = true;
			stopPlayback();
		}, SCREEN_RECHECK_MS);
	}

	/**
	 * Example: the screen was on at start and turns off at 20 s, so playback stops. At 45 s it
	 * keeps playing, unless the adhan screen is showing or the user woke the screen.
	 */
	private void onScreenOff() {
		// Screen turned off while the adhan screen is showing, or after the user
		// woke the screen: stop.
		if (AdhanActivity.visible || userWokeScreen) {
			stopPlayback();
			return;
		}
		// Otherwise, if the screen was on when the adhan started, a screen-off
		// within the first 30 seconds stops it as if Stop was pressed.
		if (screenWasOnAtStart && elapsedMs() <= SCREEN_OFF_PRESS_WINDOW_MS) {
			stopPlayback();
		}
	}

	/** The user just unlocked. If the fullscreen adhan screen was wanted and is not
	 * showing, launch it once and re-post the notification with its full-screen intent. */
	private void onUserPresent() {
		// Only acts when fullscreen was requested, on the first unlock, and when the adhan screen
		// is not already up.
		if (!fullscreenWanted || userPresentHandled || AdhanActivity.visible) return;
		userPresentHandled = true;
		// Launch AdhanActivity directly on unlock (the adhan is still playing).
		Intent intent = new Intent(this, AdhanActivity.class);
		// CLEAR_TOP brings an existing AdhanActivity forward instead of stacking another on the
		// same task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(EXTRA_PRAYER_AR, lastPrayerAr);
		intent.putExtra(EXTRA_PRAYER_EN, lastPrayerEn);
		intent.putExtra(EXTRA_TIME_TEXT, lastTimeText);
		intent.putExtra(EXTRA_VOICE, lastVoice);
		// The system may refuse an activity start from this service; the failure is logged and the
		// notification below is still re-posted.
		try {
			startActivity(intent);
		} catch (Exception e) {
			Log.w(TAG, "could not launch adhan screen on unlock", e);
		}
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Re-posting under NOTIF_ID with the full-screen intent gives the system a second route to
		// the adhan screen.
		nm.notify(NOTIF_ID, buildNotification(lastTitle, lastBody, lastPrayerAr, lastPrayerEn, lastTimeText, true));
	}

	/** Single receiver for the "user took over" signals (screen off / on, unlock, volume). */
	private final BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Drops broadcasts that arrive after playback has ended.
			if (player == null) return;
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				onScreenOff();
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				onScreenOn();
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				onUserPresent();
			} else if (ACTION_VOLUME_CHANGED.equals(action)) {
				// Defaults to -1 when the extra is missing, so such broadcasts match neither
				// stream and are ignored.
				int stream = intent.getIntExtra(EXTRA_VOLUME_STREAM, -1);
				if (stream == AudioManager.STREAM_ALARM || stream == AudioManager.STREAM_MUSIC) onVolumeChanged();
			}
		}
	};

	/** Settings-level volume observer (catches alarm volume changes that do not
	 * arrive as a volume-changed broadcast). */
	private final ContentObserver volumeObserver = new ContentObserver(handler) {
		@Override
		public void onChange(boolean selfChange) {
			// The observer fires for any change under Settings.System; only a change in alarm
			// stream volume counts.
			if (player == null || audioManager == null) return;
			int vol = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
			// Example: the baseline is 7 and the new value 7 means some other setting changed and
			// is ignored; a new value of 5 counts as a volume change, subject to the one-second
			// grace period.
			if (lastAlarmVolume >= 0 && vol != lastAlarmVolume) {
				onVolumeChanged();
			}
			lastAlarmVolume = vol;
		}
	};

	/** Audio focus listener: lowers the volume on a duckable loss, pauses on a
	 * transient loss and resumes on regain, and stops on a permanent loss. */
	private final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {
		// A local copy keeps one player reference for the whole switch, because stopPlayback nulls
		// the field.
		MediaPlayer p = player;
		try {
			if (p == null) return;
			switch (focusChange) {
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					// Lower volume, do NOT pause.
					p.setVolume(DUCK_VOLUME, DUCK_VOLUME);
					ducked = true;
					break;
				// Pauses only if the player is actually playing; otherwise the flag stays false
				// and a later GAIN will not start it.
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					// Full pause; will resume when focus returns.
					if (p.isPlaying()) {
						p.pause();
						pausedByFocusLoss = true;
						updatePlaybackState(PlaybackState.STATE_PAUSED);
					}
					break;
				// Ends the adhan instead of waiting, because a permanent loss brings no GAIN
				// callback to resume on.
				case AudioManager.AUDIOFOCUS_LOSS:
					// Focus permanently lost — end the adhan.
					stopPlayback();
					break;
				// Volume restore and resume are handled separately, since a duck and a transient
				// pause can both be pending.
				case AudioManager.AUDIOFOCUS_GAIN:
					// Restore volume / resume from transient pause.
					if (ducked) {
						p.setVolume(1f, 1f);
						ducked = false;
					}
					if (pausedByFocusLoss) {
						p.start();
						pausedByFocusLoss = false;
						updatePlaybackState(PlaybackState.STATE_PLAYING);
					}
					break;
			}
		} catch (IllegalStateException e) {
			// The player may have been released in the meantime. Don't crash.
			Log.w(TAG, "focus change on released player", e);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Fetched here so audioManager exists before the first onStartCommand calls play.
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		ensureChannel();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Stop arrives as a start command. stopPlayback also calls stopForeground and stopSelf, so
		// this works even when nothing is playing.
		if (intent != null && ACTION_STOP.equals(intent.getAction())) {
			stopPlayback();
			return START_NOT_STICKY;
		}

		// A null intent gives all-null extras, and then the defaults below and the adhan1 clip
		// apply.
		String voice = intent != null ? intent.getStringExtra(EXTRA_VOICE) : null;
		String title = intent != null ? intent.getStringExtra(EXTRA_TITLE) : null;
		String body = intent != null ? intent.getStringExtra(EXTRA_BODY) : null;
		String prayerAr = intent != null ? intent.getStringExtra(EXTRA_PRAYER_AR) : null;
		String prayerEn = intent != null ? intent.getStringExtra(EXTRA_PRAYER_EN) : null;
		String timeText = intent != null ? intent.getStringExtra(EXTRA_TIME_TEXT) : null;
		boolean fullscreen = intent != null && intent.getBooleanExtra(EXTRA_FULLSCREEN, false);

		// Only title and body get defaults. Null prayer names and time text pass through to the
		// notification, the media session and AdhanActivity.
		if (title == null) title = "الأذان — Adhan";
		if (body == null) body = "";

		lastTitle = title;
		lastBody = body;
		lastPrayerAr = prayerAr;
		lastPrayerEn = prayerEn;
		lastTimeText = timeText;
		lastVoice = voice;
		fullscreenWanted = fullscreen;
		Notification notification = buildNotification(title, body, prayerAr, prayerEn, timeText, fullscreen);
		// From Q the media-playback foreground type is passed explicitly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
		} else {
			startForeground(NOTIF_ID, notification);
		}

		// The foreground notification is posted before playback starts, so the service is already
		// foreground while the player prepares.
		play(voice, prayerAr, prayerEn);

		// If the fullscreen adhan screen is wanted and not yet showing, try to
		// launch it directly shortly after playback starts. If the launch is
		// blocked, the sound keeps playing and the notification (Stop button)
		// still fronts it.
		if (fullscreen && !AdhanActivity.visible) {
			// Waits 600 ms after playback starts, then checks again that the adhan is still
			// playing and not already on screen.
			handler.postDelayed(() -> {
				if (player == null || AdhanActivity.visible) return;
				try {
					Intent adhanScreen = new Intent(this, AdhanActivity.class);
					adhanScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					adhanScreen.putExtra(EXTRA_PRAYER_AR, lastPrayerAr);
					adhanScreen.putExtra(EXTRA_PRAYER_EN, lastPrayerEn);
					adhanScreen.putExtra(EXTRA_TIME_TEXT, lastTimeText);
					// Uses the voice captured in this call, which matches lastVoice unless another
					// start has arrived since.
					adhanScreen.putExtra(EXTRA_VOICE, voice);
					startActivity(adhanScreen);
				} catch (Exception e) {
					Log.w(TAG, "direct adhan screen launch blocked", e);
				}
			}, 600);
		}

		// NOT_STICKY: if the process is killed, the system does not restart the service to replay
		// the adhan.
		return START_NOT_STICKY;
	}

	/**
	 * Plays the adhan with ALARM usage and audio focus
	 * (AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE).
	 */
	private void play(String voice, String prayerAr, String prayerEn) {
		// A second start releases the previous player and begins again from the start. Receivers
		// stay registered because registerDismissHandlers is idempotent, and setupMediaSession
		// replaces the session.
		stopPlayerOnly();

		// Resets the clock that every grace window in the dismiss handlers measures from.
		startElapsedMs = SystemClock.elapsedRealtime();
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// A null PowerManager counts as "screen off", which disables the 30-second screen-off
		// rule.
		screenWasOnAtStart = pm != null && pm.isInteractive();
		userWokeScreen = false;
		userPresentHandled = false;
		// The baseline is taken before the observer is registered, so its first change event
		// already has a volume to compare against.
		lastAlarmVolume = audioManager != null ? audioManager.getStreamVolume(AudioManager.STREAM_ALARM) : -1;
		int resId = rawResId(voice);

		AudioAttributes attrs = new AudioAttributes.Builder()
			.setUsage(AudioAttributes.USAGE_ALARM)
			.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
			.build();

		// The same ALARM attributes go to the focus request and the player, so focus is tied to
		// this usage.
		focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
			.setAudioAttributes(attrs)
			.setOnAudioFocusChangeListener(focusListener)
			.setWillPauseWhenDucked(false)
			.build();
		audioManager.requestAudioFocus(focusRequest);

		// MediaSession so the adhan appears as a proper playback item in the
		// lock-screen media controls. The stop command is the essential part.
		setupMediaSession(attrs, prayerAr, prayerEn);

		// Screen on/off receiver, volume-change receiver, and Settings ContentObserver
		// for the grace/stop semantics described above.
		registerDismissHandlers();

		try {
			// The player is assigned before prepare, so if any later step throws, the catch's
			// stopPlayback releases it.
			player = new MediaPlayer();
			player.setAudioAttributes(attrs);
			AssetFileDescriptor afd = getResources().openRawResourceFd(resId);
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			// The descriptor is closed right after setDataSource; MediaPlayer allows the caller to
			// close it once that call returns.
			afd.close();
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
			// Synchronous prepare on the main thread, on a bundled raw resource.
			player.prepare();
			player.start();
			// A fresh player starts unducked and unpaused, so stale flags from an earlier play
			// must not trigger a resume or volume restore.
			pausedByFocusLoss = false;
			ducked = false;
			updatePlaybackState(PlaybackState.STATE_PLAYING);
		} catch (Exception e) {
			Log.e(TAG, "adhan playback failed", e);
			// Any failure while opening or starting ends the whole service through the normal
			// teardown, including the ACTION_FINISHED broadcast.
			stopPlayback();
		}
	}

	/** Registers the screen/unlock/volume receiver and the Settings volume
	 * observer. Idempotent. */
	private void registerDismissHandlers() {
		if (dismissHandlersRegistered) return;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		filter.addAction(ACTION_VOLUME_CHANGED);
		registerReceiver(dismissReceiver, filter);
		getContentResolver().registerContentObserver(
			Settings.System.CONTENT_URI, true, volumeObserver);
		dismissHandlersRegistered = true;
	}

	private void unregisterDismissHandlers() {
		if (!dismissHandlersRegistered) return;
		// Each unregister is wrapped separately so a failure in one does not skip the other or the
		// handler cleanup.
		try { unregisterReceiver(dismissReceiver); } catch (IllegalArgumentException ignore) {}
		try { getContentResolver().unregisterContentObserver(volumeObserver); } catch (Exception ignore) {}
		// Removes every pending post on the shared handler, including the delayed adhan-screen
		// launch from onStartCommand.
		handler.removeCallbacksAndMessages(null);
		dismissHandlersRegistered = false;
	}

	private void setupMediaSession(AudioAttributes attrs, String prayerAr, String prayerEn) {
		releaseMediaSession();
		mediaSession = new MediaSession(this, "NoorAdhan");

		// Remote volume handling: any volume adjustment routed to this session
		// stops the adhan.
		VolumeProvider remote = new VolumeProvider(VolumeProvider.VOLUME_CONTROL_ABSOLUTE,
			25, 12) {
			@Override
			public void onAdjustVolume(int direction) { stopPlayback(); }
			@Override
			public void onSetVolumeTo(int volume) { stopPlayback(); }
		};
		mediaSession.setPlaybackToRemote(remote);

		mediaSession.setCallback(new MediaSession.Callback() {
			@Override
			public void onStop() { stopPlayback(); }

			@Override
			public void onPause() { stopPlayback(); }

			@Override
			public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
				KeyEvent event = mediaButtonIntent != null
					? mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT) : null;
				// Only the key-down half is handled, so one press stops once; other keys and
				// key-ups go to the default handling.
				if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
					int code = event.getKeyCode();
					if (code == KeyEvent.KEYCODE_MEDIA_STOP
						|| code == KeyEvent.KEYCODE_MEDIA_PAUSE
						|| code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
						|| code == KeyEvent.KEYCODE_HEADSETHOOK) {
						stopPlayback();
						return true;
					}
				}
				return super.onMediaButtonEvent(mediaButtonIntent);
			}

			@Override
			public void onPlay() {
				MediaPlayer p = player;
				if (p != null && pausedByFocusLoss) {
					try {
						p.start();
						pausedByFocusLoss = false;
						updatePlaybackState(PlaybackState.STATE_PLAYING);
					} catch (IllegalStateException ignore) {}
				}
			}
		});

		// Falls back to the default adhan title when the Arabic prayer name is missing or empty.
		String title = (prayerAr != null && !prayerAr.isEmpty()) ? "صلاة " + prayerAr : "الأذان — Adhan";
		String artist = (prayerEn != null && !prayerEn.isEmpty()) ? prayerEn + " · Noor" : "Noor";

		MediaMetadata meta = new MediaMetadata.Builder()
			.putString(MediaMetadata.METADATA_KEY_TITLE, title)
			.putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
			.build();
		mediaSession.setMetadata(meta);
		mediaSession.setActive(true);
	}

	private void updatePlaybackState(int state) {
		if (mediaSession == null) return;
		// Play and pause are advertised so the lock screen shows controls; the callbacks above map
		// them to stop or focus-loss resume.
		long actions = PlaybackState.ACTION_STOP | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PLAY_PAUSE;
		PlaybackState ps = new PlaybackState.Builder()
			.setState(state, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f)
			.setActions(actions)
			.build();
		mediaSession.setPlaybackState(ps);
	}

	private void releaseMediaSession() {
		if (mediaSession != null) {
			try {
				// Publishes STOPPED before deactivating, so the lock-screen controls clear before
				// the session is released.
				mediaSession.setPlaybackState(new PlaybackState.Builder()
					.setState(PlaybackState.STATE_STOPPED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0f)
					.build());
				mediaSession.setActive(false);
			} catch (Exception ignore) {}
			// Released even when the state update throws, then nulled so updatePlaybackState
			// becomes a no-op.
			mediaSession.release();
			mediaSession = null;
		}
	}

	private int rawResId(String voice) {
		if ("adhan2".equals(voice)) return R.raw.adhan2;
		if ("adhan3".equals(voice)) return R.raw.adhan3;
		return R.raw.adhan1;
	}

	private Notification buildNotification(String title, String body, String prayerAr, String prayerEn, String timeText, boolean fullscreen) {
		Intent nav = new Intent(this, AdhanActivity.class);
		nav.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		nav.putExtra(EXTRA_PRAYER_AR, prayerAr);
		nav.putExtra(EXTRA_PRAYER_EN, prayerEn);
		nav.putExtra(EXTRA_TIME_TEXT, timeText);
		// The voice comes from lastVoice rather than a parameter, so it always reflects the latest
		// start.
		nav.putExtra(EXTRA_VOICE, lastVoice);

		// Request codes 2 and 1 keep the open and Stop PendingIntents distinct.
		// FLAG_UPDATE_CURRENT refreshes their extras on each rebuild.
		PendingIntent openPending = PendingIntent.getActivity(this, 2, nav,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Intent stopIntent = new Intent(this, AdhanService.class).setAction(ACTION_STOP);
		PendingIntent stopPending = PendingIntent.getService(
			this,
			1,
			stopIntent,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
		);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
			this,
			CHANNEL_ID
		)
			.setSmallIcon(R.drawable.ic_stat_crescent)
			.setContentTitle(title)
			.setContentText(body)
			.setContentIntent(openPending)
			.setOngoing(true)
			.setPriority(NotificationCompat.PRIORITY_MAX)
			.setCategory(NotificationCompat.CATEGORY_ALARM)
			.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
			.addAction(android.R.drawable.ic_media_pause, "إيقاف الأذان · Stop", stopPending);

		// Full-screen intent only when asked for; the Stop button is always there.
		if (fullscreen) builder.setFullScreenIntent(openPending, true);

		return builder.build();
	}

	private void ensureChannel() {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// An existing channel is left untouched, keeping whatever settings the user has changed on
		// it.
		if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
		NotificationChannel ch = new NotificationChannel(
			CHANNEL_ID,
			"Adhan alarm",
			NotificationManager.IMPORTANCE_HIGH
		);
		ch.setDescription("Adhan screen and controls at prayer time");
		// The channel is silent and does not vibrate because the MediaPlayer supplies the sound.
		ch.setSound(null, null); // the service plays its own audio
		ch.enableVibration(false);
		ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Bypass of Do Not Disturb is requested from Q upward.
			ch.setBypassDnd(true);
		}
		nm.createNotificationChannel(ch);
	}

	private void stopPlayerOnly() {
		if (player != null) {
			try {
				// stop throws IllegalStateException when the player never reached a started or
				// prepared state. That is ignored so release still runs.
				player.stop();
			} catch (IllegalStateException ignore) {}
			player.release();
			player = null;
		}
	}

	private void stopPlayback() {
		// Teardown order: player, receivers and pending callbacks, session, focus. Then the
		// activity is notified and the foreground state and service are ended.
		stopPlayerOnly();
		unregisterDismissHandlers();
		releaseMediaSession();
		if (audioManager != null && focusRequest != null) {
			audioManager.abandonAudioFocusRequest(focusRequest);
			focusRequest = null;
		}
		// Tell AdhanActivity playback has finished. Restricted to our own app via setPackage.
		Intent finished = new Intent(ACTION_FINISHED);
		finished.setPackage(getPackageName());
		sendBroadcast(finished);
		// Removes the notification together with the foreground state before the service stops
		// itself.
		stopForeground(STOP_FOREGROUND_REMOVE);
		stopSelf();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stopPlayback();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "MediaPlayer error " + what + "/" + extra);
		stopPlayback();
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	/** Guards against MediaPlayer/MediaSession leaks if the service is destroyed
	 * without going through stopPlayback() first. */
	@Override
	public void onDestroy() {
		// Same cleanup as stopPlayback but without the ACTION_FINISHED broadcast or stopSelf,
		// since the service is already going away.
		stopPlayerOnly();
		unregisterDismissHandlers();
		releaseMediaSession();
		if (audioManager != null && focusRequest != null) {
			audioManager.abandonAudioFocusRequest(focusRequest);
			focusRequest = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service does not support binding; it is driven only through start intents.
		return null;
	}
}
