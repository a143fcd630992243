/*
 * Applies a fixed set of launcher settings. Three preference values are stored through
 * SharedPreferenceCore first, so they are set even when storage is missing. Then, only if the
 * game's settings.ini already exists under the app's external files directory, its keyboard, aim,
 * voice-chat and version keys are rewritten with ini4j.
 */
package com.meldarex.mobile.launcher.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import org.ini4j.Wini;

public final class FixedSettings {

	public static final String[] VERSIONS = {
			"0.3.7",
			"0.3.7-R1",
			"0.3.7-R3",
			"0.3.7-R4",
			"0.3.7-R5"
	};

	/**
	 * Index of the newest entry, 4 for the five entries. It is stored as the VERSION preference
	 * and also picks the version string written to the ini.
	 */
	public static final int LAST_VERSION = VERSIONS.length - 1; 

	private FixedSettings() {}

	public static void apply(Context context) {
		if (context == null) {
			return;
		}
		Context appContext = context.getApplicationContext();

		SharedPreferenceCore prefs = new SharedPreferenceCore();
		prefs.setBoolean(appContext, "ANDROID_KEYBOARD", false);
		prefs.setBoolean(appContext, "AIM", true);
		prefs.setInt(appContext, "VERSION", LAST_VERSION);

		try {
			final File extDir = appContext.getExternalFilesDir(null);
			if (extDir == null) {
				return;
			}
			final File iniFile = new File(extDir, "SAMP/settings.ini");
			// A missing file is left absent rather than created with these keys.
			if (!iniFile.exists()) {
				return;
			}

			Wini ini = new Wini(iniFile);
			ini.put("gui", "androidkeyboard", false);
			ini.put("gui", "autoaim", true);
			ini.put("gui", "VoiceChatEnable", true);
			ini.put("client", "autoaim", true);
			ini.put("client", "version", VERSIONS[LAST_VERSION]);
			ini.store();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
