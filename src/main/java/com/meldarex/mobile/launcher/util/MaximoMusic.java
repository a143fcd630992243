/*
 * Process-wide singleton that plays looping background music tied to the number of started
 * activities, and can carry the playing track into a game session. attach and detach keep the
 * count; when it reaches zero, playback pauses after 700 ms unless a new attach cancels the pause.
 * enterGameMode turns looping off and releases everything when the track ends, and game-background
 * pause and resume replace the activity count. The enabled flag and volume live in
 * SharedPreferences. Any player error sets a failed flag that blocks restarts until toggle clears
 * it.
 */
package com.meldarex.mobile.launcher.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.meldarex.mobile.R;

import java.util.concurrent.CopyOnWriteArrayList;

public final class MaximoMusic {

	private static final String TAG = "MaximoMusic";
	private static final String PREFS = "mx_music";
	private static final String KEY_ENABLED = "enabled";
	private static final String KEY_VOLUME = "volume";

	private static final int[] TRACKS = {
			R.raw.maximo_theme
	};

	/**
	 * Built lazily from the application context so it holds no activity.
	 */
	private static MaximoMusic sInstance;

	public static synchronized MaximoMusic get(Context context) {
		if (sInstance == null) {
			sInstance = new MaximoMusic(context.getApplicationContext());
		}
		return sInstance;
	}

	public interface Listener {
		void onMusicStateChanged(boolean playing, int volumePercent);
	}

	private final Context app;
	private final SharedPreferences prefs;
	private final AudioManager audio;
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Copy-on-write, so a listener can add or remove listeners during notification without
	 * breaking the loop.
	 */
	private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

	private MediaPlayer player;
	private int track = 0;
	private int startedActivities = 0;
	private boolean pausedByFocus = false;
	private boolean failed = false;
	private boolean gameMode = false;
	private boolean pausedByGameBackground = false;
	private AudioFocusRequest focusRequest;

	private MaximoMusic(Context app) {
		this.app = app;
		this.prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		this.audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	}

	public boolean isEnabled() {
		return prefs.getBoolean(KEY_ENABLED, true);
	}

	public int getVolumePercent() {
		return prefs.getInt(KEY_VOLUME, 55);
	}

	public boolean isPlaying() {
		return player != null && safeIsPlaying();
	}

	public void addListener(Listener l) {
		if (l != null && !listeners.contains(l)) listeners.add(l);
	}

	public void removeListener(Listener l) {
		listeners.remove(l);
	}

	public void attach() {
		startedActivities++;
		// In game mode activity start/stop is only counted, so the carried-over track keeps its own
		// lifecycle.
		if (gameMode) return;
		// Cancels a background pause left pending by a recent detach, so switching activities
		// keeps the music playing.
		main.removeCallbacks(pauseWhenBackground);
		if (isEnabled()) startPlayer();
		notifyListeners();
	}

	public void detach() {
		startedActivities = Math.max(0, startedActivities - 1);
		if (gameMode) return;
		if (startedActivities == 0) {
			// The 700 ms grace gives the next activity's attach time to cancel the pause during a
			// transition.
			main.postDelayed(pauseWhenBackground, 700);
		}
	}

	private final Runnable pauseWhenBackground = new Runnable() {
		@Override
		public void run() {
			if (startedActivities <= 0 && !gameMode) pausePlayer();
		}
	};

	/**
	 * The choice is persisted, so later attach calls honor it. Turning the music on also clears
	 * failed, which gives a broken player one more try.
	 */
	public void toggle() {
		if (isPlaying()) {
			prefs.edit().putBoolean(KEY_ENABLED, false).apply();
			pausePlayer();
		} else {
			prefs.edit().putBoolean(KEY_ENABLED, true).apply();
			failed = false; 
			startPlayer();
		}
		notifyListeners();
	}

	public void next() {
		changeTrack(1);
	}

	public void previous() {
		changeTrack(-1);
	}

	private void changeTrack(int direction) {
		boolean wasPlaying = isPlaying();
		// The double modulo keeps the index non-negative. With 3 tracks, track 0 and direction -1
		// give ((-1 % 3) + 3) % 3 = 2; with the single track here the index stays 0 and only the
		// player is rebuilt.
		track = ((track + direction) % TRACKS.length + TRACKS.length) % TRACKS.length;
		destroyPlayer();
		// Restarts when it was playing or music is enabled, so a disabled and stopped player stays
		// off.
		if (wasPlaying || isEnabled()) startPlayer();
		notifyListeners();
	}

	public void setVolumePercent(int percent) {
		int v = Math.max(0, Math.min(100, percent));
		prefs.edit().putInt(KEY_VOLUME, v).apply();
		applyVolume();
		notifyListeners();
	}

	public void release() {
		main.removeCallbacks(pauseWhenBackground);
		gameMode = false;
		pausedByGameBackground = false;
		destroyPlayer();
		abandonFocus();
		notifyListeners();
	}

	public void enterGameMode() {
		main.removeCallbacks(pauseWhenBackground);
		// Only a track that is actually playing is carried into the game; otherwise the music is
		// shut down.
		if (player == null || !isPlaying()) {
			release();
			return;
		}
		gameMode = true;
		try {
			// Looping is turned off so the track plays once and the completion callback then
			// releases the player.
			player.setLooping(false);
			player.setOnCompletionListener(mp -> finishTrack());
		} catch (IllegalStateException ignored) {
			release();
			return;
		}
		notifyListeners();
	}

	public void pauseForGameBackground() {
		if (!gameMode || player == null || !isPlaying()) return;
		pausedByGameBackground = true;
		pausePlayer();
	}

	public void resumeFromGameBackground() {
		if (!gameMode || player == null || !pausedByGameBackground) return;
		pausedByGameBackground = false;
		// Resumes only if music is still enabled and focus is granted, while
		// pausedByGameBackground is cleared either way.
		if (isEnabled() && requestFocus()) {
			try {
				player.start();
			} catch (IllegalStateException ignored) {
			}
		}
		notifyListeners();
	}

	public void closeGamePlayer() {
		release();
	}

	private void finishTrack() {
		release();
	}

	public int getPositionMs() {
		try {
			return player != null ? player.getCurrentPosition() : 0;
		} catch (IllegalStateException e) {
			return 0;
		}
	}

	public int getDurationMs() {
		try {
			// getDuration can return -1 when the length is unknown, so the result is clamped to 0.
			return player != null ? Math.max(0, player.getDuration()) : 0;
		} catch (IllegalStateException e) {
			return 0;
		}
	}

	public void seekToMs(int ms) {
		try {
			if (player != null) player.seekTo(Math.max(0, ms));
		} catch (IllegalStateException ignored) {
		}
	}

	private boolean safeIsPlaying() {
		try {
			return player.isPlaying();
		} catch (IllegalStateException e) {
			return false;
		}
	}

	private void startPlayer() {
		if (failed) return;
		try {
			if (player == null) {
				AudioAttributes attrs = new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_GAME)
						.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
						.build();
				// create returns a prepared player for the current track, so start can follow
				// directly.
				player = MediaPlayer.create(app, TRACKS[track], attrs, AudioManager.AUDIO_SESSION_ID_GENERATE);
				if (player == null) {
					fail("MediaPlayer.create devolveu null");
					return;
				}
				player.setLooping(true);
				// Returning true marks the error as handled, so no completion callback follows;
				// fail tears the player down.
				player.setOnErrorListener((mp, what, extra) -> {
					fail("MediaPlayer erro " + what + "/" + extra);
					return true;
				});
			}
			applyVolume();
			// Starts only when idle and focus is granted; without focus the player is built but
			// stays paused.
			if (!safeIsPlaying() && requestFocus()) {
				player.start();
			}
		} catch (RuntimeException e) {
			fail(e.toString());
		}
		notifyListeners();
	}

	private void pausePlayer() {
		try {
			if (player != null && safeIsPlaying()) player.pause();
		} catch (IllegalStateException ignored) {
		}
		notifyListeners();
	}

	private void destroyPlayer() {
		if (player != null) {
			try {
				player.stop();
			} catch (IllegalStateException ignored) {
			}
			try {
				player.release();
			} catch (RuntimeException ignored) {
			}
			player = null;
		}
	}

	private void fail(String reason) {
		Log.w(TAG, "Falha na musica: " + reason);
		failed = true;
		destroyPlayer();
		notifyListeners();
	}

	private void applyVolume() {
		if (player == null) return;
		// For example, 55 percent gives 0.55, and its square, 0.3025, goes to both channels.
		float v = getVolumePercent() / 100f;
		try {
			// Squared level for a more gradual volume curve.
			player.setVolume(v * v, v * v); 
		} catch (IllegalStateException ignored) {
		}
	}

	private boolean requestFocus() {
		if (audio == null) return true;
		AudioAttributes attrs = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_GAME)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
		// A new request is built on each call and replaces the stored one, which abandonFocus
		// later hands back. Changes are delivered on the main handler.
		focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
				.setAudioAttributes(attrs)
				.setOnAudioFocusChangeListener(focusListener, main)
				.build();
		int result = audio.requestAudioFocus(focusRequest);
		return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	private void abandonFocus() {
		if (audio != null && focusRequest != null) {
			audio.abandonAudioFocusRequest(focusRequest);
			focusRequest = null;
		}
	}

	private final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS
				|| focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			// Marks this pause as caused by focus loss; only pauses marked this way are resumed
			// when focus returns.
			if (player != null && player.isPlaying()) {
				pausedByFocus = true;
				pausePlayer();
			}
		} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			// Resumes only if music is enabled and an activity is started or a game session is
			// running.
			if (pausedByFocus && isEnabled() && (startedActivities > 0 || gameMode)) {
				pausedByFocus = false;
				startPlayer();
			}
		}
	};

	private void notifyListeners() {
		boolean playing = isPlaying();
		int volume = getVolumePercent();
		for (Listener l : listeners) l.onMusicStateChanged(playing, volume);
	}

	public boolean hasFailed() {
		return failed;
	}

	public boolean hasGameSession() {
		return gameMode && player != null;
	}

	public boolean isGameMode() {
		return gameMode;
	}
}
