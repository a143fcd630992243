package com.meldarex.mobile.launcher.mz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.meldarex.mobile.Interface.CustomSettingsActivity;

import java.util.EnumSet;
import java.util.Set;

/**
 * Навигатор лаунчера: каждый {@link Screen} обслуживает своя активити. Экраны передаются
 * друг другу по имени ({@code mz_back}); живые экраны при возврате поднимаются наверх, а не
 * создаются заново.
 */
public final class MzNav {

    public enum Screen {
        SPLASH, AUTH, GUEST_AUTH, LOGIN, SERVER, CHARACTER, CHARACTER_CREATE, SPAWN, MAIN, ACCOUNT,
        SETTINGS, GRAPHICS_PRESET, NEWS, RULES, DOWNLOAD, PERMISSIONS, GAME_IN_UPDATE, API_ERROR,
        NEED_UPDATE, PLEASE_UPDATE
    }

    private static final Set<Screen> ALIVE = EnumSet.noneOf(Screen.class);
    private static volatile Screen current;

    private MzNav() {}

    /** The activity that serves a screen; SPLASH and SETTINGS are the app's own start and settings. */
    static Class<? extends Activity> activity(Screen s) {
        switch (s) {
            case SPLASH: return samp.launcher.activity.SplashActivity.class;
            case AUTH: return MzAuthActivity.class;
            case GUEST_AUTH: return MzGuestAuthActivity.class;
            case LOGIN: return MzLoginActivity.class;
            case SERVER: return MzServerActivity.class;
            case CHARACTER: return MzCharacterActivity.class;
            case CHARACTER_CREATE: return MzCharacterCreateActivity.class;
            case SPAWN: return MzSpawnActivity.class;
            case MAIN: return MzMainActivity.class;
            case ACCOUNT: return MzAccountActivity.class;
            case SETTINGS: return CustomSettingsActivity.class;
            case GRAPHICS_PRESET: return MzGraphicsPresetActivity.class;
            case NEWS: return MzNewsActivity.class;
            case RULES: return MzRulesActivity.class;
            case DOWNLOAD: return MzDownloadActivity.class;
            case PERMISSIONS: return MzPermissionsActivity.class;
            case GAME_IN_UPDATE: return MzMaintenanceActivity.class;
            case API_ERROR: return MzApiErrorActivity.class;
            case NEED_UPDATE: return MzNeedUpdateActivity.class;
            default: return MzPleaseUpdateActivity.class;
        }
    }

    static synchronized void markAlive(Screen s, boolean alive) {
        if (alive) ALIVE.add(s); else ALIVE.remove(s);
    }

    static synchronized boolean isAlive(Screen s) {
        return ALIVE.contains(s);
    }

    static void setCurrent(Screen s) {
        current = s;
    }

    /** Opens the screen and keeps the caller underneath. */
    static void go(Activity from, Screen to) {
        go(from, to, null, false);
    }

    /** Opens the screen with extras; finish closes the caller. */
    static void go(Activity from, Screen to, Bundle extras, boolean finish) {
        Intent i = new Intent(from, activity(to));
        if (extras != null) i.putExtras(extras);
        from.startActivity(i);
        if (finish) from.finish();
    }

    /** Opens the screen in place of the caller. */
    static void goAndFinish(Activity from, Screen to) {
        go(from, to, null, true);
    }

    /** Returns to the screen: a live one is brought to the front, else started; the caller closes. */
    static void back(Activity from, Screen to) {
        Intent i = new Intent(from, activity(to));
        if (isAlive(to)) i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        from.startActivity(i);
        from.finish();
    }
}
