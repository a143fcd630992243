/*
 * Simpler looping music player for a raw resource looked up by name, with a volume percent stored
 * in its own preferences. toggle records whether the user wants playback, and host pause and
 * resume calls stop the player and restart it only while that wish holds.
 */
package com.meldarex.mobile.launcher.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

public final class MusicController {

	private static final String PREF_VOLUME = "mx_music_volume";

	private final Context ctx;
	private final int resId;
	private final SharedPreferences prefs;

	private MediaPlayer player;
	private int volumePct;
	/**
	 * The user's last choice from toggle; onHostResume restarts playback only when it is set.
	 */
	private boolean userWantsPlay = false;
	private boolean hostPaused = false;
	private Listener listener;

	public interface Listener {
		void onMusicStateChanged();
	}

	public MusicController(Context context) {
		ctx = context.getApplicationContext();
		// getIdentifier returns 0 when no raw resource named launcher_music exists, and hasTrack
		// reports that case.
		resId = ctx.getResources().getIdentifier("launcher_music", "raw", ctx.getPackageName());
		prefs = ctx.getSharedPreferences("configlauncher", Context.MODE_PRIVATE);
		volumePct = clamp(prefs.getInt(PREF_VOLUME, 60));
	}

	public boolean hasTrack() {
		return resId != 0;
	}

	public boolean isPlaying() {
		try {
			return player != null && player.isPlaying();
		} catch (IllegalStateException e) {
			return false;
		}
	}

	public int getVolumePercent() {
		return volumePct;
	}

	public void setListener(Listener l) {
		listener = l;
	}

	public void toggle() {
		if (!hasTrack()) return;
		if (isPlaying()) {
			userWantsPlay = false;
			try {
				player.pause();
			} catch (IllegalStateException ignored) {
			}
		} else {
			userWantsPlay = true;
			startPlayback();
		}
		notifyChanged();
	}

	public void setVolumePercent(int pct) {
		volumePct = clamp(pct);
		applyVolume();
		// A volume change is applied and persisted but does not notify the listener.
		prefs.edit().putInt(PREF_VOLUME, volumePct).apply();
	}

	public void onHostPause() {
		hostPaused = true;
		if (isPlaying()) {
			try {
				player.pause();
			} catch (IllegalStateException ignored) {
			}
			notifyChanged();
		}
	}

	public void onHostResume() {
		hostPaused = false;
		if (userWantsPlay && hasTrack() && !isPlaying()) {
			startPlayback();
			notifyChanged();
		}
	}

	/**
	 * Clears the play wish so onHostResume does not restart; the next toggle creates a new player.
	 */
	public void release() {
		userWantsPlay = false;
		if (player != null) {
			try {
				player.release();
			} catch (Exception ignored) {
			}
			player = null;
		}
	}

	private void startPlayback() {
		// Nothing starts while the host is paused, but userWantsPlay stays set so onHostResume
		// starts playback later.
		if (hostPaused) return;
		try {
			if (player == null) {
				player = MediaPlayer.create(ctx, resId);
				if (player == null) {
					userWantsPlay = false;
					return;
				}
				player.setLooping(true);
			}
			applyVolume();
			player.start();
		} catch (Exception e) {
			userWantsPlay = false;
			release();
		}
	}

	private void applyVolume() {
		if (player == null) return;
		// Linear scale: 60 percent gives 0.6 per channel.
		float v = volumePct / 100f;
		try {
			player.setVolume(v, v);
		} catch (IllegalStateException ignored) {
		}
	}

	private void notifyChanged() {
		if (listener != null) listener.onMusicStateChanged();
	}

	private static int clamp(int v) {
		return Math.max(0, Math.min(100, v));
	}
}
