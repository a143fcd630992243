package com.meldarex.mobile.launcher.mz;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.meldarex.mobile.R;

/** Asks for the microphone permission, then moves on to the main screen. */
public class MzPermissionsActivity extends MzActivity {

	/**
	 * This only has to match the check in onRequestPermissionsResult.
	 */
	private static final int REQ_MICROPHONE = 4001;

	@Override
	protected MzNav.Screen screen() {
		return MzNav.Screen.PERMISSIONS;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (granted() || !canAsk()) {
			// Already allowed, or no longer askable without going to the settings - either way
			// there's nothing useful to put on this screen, so don't.
			next();
			return;
		}

		setContentView(R.layout.mz_permissions);
		MzUi.click(findViewById(R.id.login_allow_button), new Runnable() {
			@Override
			public void run() {
				requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MICROPHONE);
			}
		});
	}

	private boolean granted() {
		return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
	}

	private boolean canAsk() {
		// After "don't ask again" there's nothing to ask; calling requestPermissions() here would
		// just bounce straight back with a denial. If we've not tried yet, though, one ask is
		// always allowed.
		return shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
				|| !askedBefore();
	}

	private boolean askedBefore() {
		// The flag is stored in this activity's own preferences and becomes true after the first
		// answer of any kind.
		return getPreferences(MODE_PRIVATE).getBoolean("mic_asked", false);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(requestCode, permissions, results);
		if (requestCode != REQ_MICROPHONE) {
			return;
		}
		// The flag is recorded whatever the answer. From then on only the rationale flag decides,
		// so after "don't ask again" this screen is skipped.
		getPreferences(MODE_PRIVATE).edit().putBoolean("mic_asked", true).apply();
		// The app moves on to the main screen whether the permission was granted or denied.
		next();
	}

	private void next() {
		MzNav.goAndFinish(this, MzNav.Screen.MAIN);
	}
}
