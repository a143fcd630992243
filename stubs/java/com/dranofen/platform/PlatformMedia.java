/*
 * Plain stand-in for the game engine's Java base activity layer (not part of this repository).
 * The real layer hosts the native engine (surface, input, gamepad, expansion files, the ongoing
 * "Return to Game?" notification). This one is a plain Activity with the fields and methods that
 * GameActivity uses, so the project's code runs on top of the native engine stand-in.
 */
package com.dranofen.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.util.Locale;

public class PlatformMedia extends Activity
{
    public String baseDirectory;
    public int HELLO_ID;
    public Intent appIntent;
    public String appTickerText;
    public String appContentTitle;
    public String appContentText;
    public boolean AllowLongPressForExit;
    public boolean AddMovieExtension;
    public boolean wantsMultitouch;
    public boolean wantsAccelerometer;
    public String[] xAPKS;

    public boolean ServiceAppCommand(String name, String cmd)
    {
        return false;
    }

    public int ServiceAppCommandValue(String name, String cmd)
    {
        return 0;
    }

    public void AfterDownloadFunction()
    {
    }

    public void DoResumeEvent()
    {
    }

    public void SetReportPS3As360(boolean report)
    {
    }

    /** The game's files: the app's external files folder, with a trailing separator. */
    public String GetGameBaseDirectory()
    {
        File dir = getExternalFilesDir(null);
        return (dir != null ? dir : getFilesDir()).getAbsolutePath() + File.separator;
    }

    /** Keeps the engine's language (a language tag) and applies it. */
    public void SetLocale(String language)
    {
        getSharedPreferences("platform", Context.MODE_PRIVATE).edit().putString("locale", language).apply();
        RestoreCurrentLanguage();
    }

    public void RestoreCurrentLanguage()
    {
        SharedPreferences prefs = getSharedPreferences("platform", Context.MODE_PRIVATE);
        String language = prefs.getString("locale", null);
        if (language != null && !language.isEmpty())
        {
            Locale locale = Locale.forLanguageTag(language);
            Locale.setDefault(locale);
            Configuration config = new Configuration(getResources().getConfiguration());
            config.setLocale(locale);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
    }

    public boolean isNetworkAvailable()
    {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
