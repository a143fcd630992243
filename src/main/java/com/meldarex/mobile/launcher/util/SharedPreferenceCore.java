package com.meldarex.mobile.launcher.util;

import android.content.Context;

/** Preferencias do launcher ("configlauncher"), as mesmas que o jogo e o launcher leem. */
public final class SharedPreferenceCore {

	private static final String PREFS = "configlauncher";

	public void setBoolean(Context context, String key, boolean value) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
	}

	public void setInt(Context context, String key, int value) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
	}
}
