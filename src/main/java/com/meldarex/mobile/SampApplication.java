/*
 * Sets up crash reporting, notification channels and session diagnostics when the process starts.
 * onCreate turns on Crashlytics collection with the package version as custom keys, creates the
 * messaging channel on API 26+, and installs a CrashHandler in front of whatever default
 * uncaught-exception handler was already set. On API 30+ it appends crash exits newer than the
 * stored "lastExit" timestamp to crash.pending. A non-empty crash.pending then triggers a scan of
 * native-crash-current.txt for a fatal-signal marker and queues a CrashTask. Finally it rewrites
 * session-info.txt and starts the app monitor and the activity lifecycle callbacks.
 */
package com.meldarex.mobile;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import androidx.core.content.pm.PackageInfoCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.meldarex.mobile.telemetry.CrashTelemetry;

import core.CrashHandler;
import core.CrashReporter;
import core.CrashTask;

import lifecycle.ActivityCallbacks;
import lifecycle.ExitReasons;

import monitor.AppMonitor;

import notifications.NotificationChannels;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * Main application class
 */
public final class SampApplication extends android.app.Application {
    @Override
    public final void onCreate() {
        super.onCreate();

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        try {
            // A NameNotFoundException for the app's own package only leaves the two version keys
            // unset; startup carries on.
            android.content.pm.PackageInfo info =
                getPackageManager().getPackageInfo(getPackageName(), 0);
            crashlytics.setCustomKey("client_version_code", info.versionCode);
            crashlytics.setCustomKey("client_version_name", info.versionName);
        } catch (android.content.pm.PackageManager.NameNotFoundException ignored) {
        }
        crashlytics.log("Application started; automatic crash collection enabled");

        // create notification channel
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class)
                .createNotificationChannel(NotificationChannels.messaging());
        }

        // install crash handler and check native crash reports
        Context context = getApplicationContext();
        // The current default handler is read before the replacement, because afterwards
        // getDefaultUncaughtExceptionHandler would return the new CrashHandler itself.
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context, previousHandler));

        if (sdk >= Build.VERSION_CODES.R) {
            try {
                ActivityManager activityManager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                SharedPreferences prefs = context.getSharedPreferences("crash-reports", Context.MODE_PRIVATE);
                // Defaults to 0 when nothing has been stored, so on the first run every historical
                // crash exit counts as new.
                long lastExit = prefs.getLong("lastExit", 0L);
                long newestExit = lastExit;
                for (ApplicationExitInfo exitInfo : ExitReasons.historical(
                        activityManager, context.getPackageName())) {
                    // Only crash and native-crash reasons newer than lastExit are written; other
                    // exit reasons are skipped but still move the stored timestamp below.
                    if (exitInfo.getTimestamp() > lastExit
                            && (exitInfo.getReason() == ApplicationExitInfo.REASON_CRASH
                                || exitInfo.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE)) {
                        // append new crash exits to the pending report
                        try (FileOutputStream out = new FileOutputStream(
                                new File(context.getFilesDir(), "crash.pending"), true)) {
                            // The stream opens in append mode, so several crashes since the last
                            // launch pile up; each entry holds the numeric reason, the
                            // epoch-millisecond timestamp and the description on its own line.
                            out.write(("Process exit: " + exitInfo.getReason() + " at " + exitInfo.getTimestamp()
                                    + "\n" + exitInfo.getDescription() + "\n").getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    // The list runs newest first, so the newest timestamp seen is stored; apply()
                    // persists it asynchronously.
                    newestExit = Math.max(newestExit, exitInfo.getTimestamp());
                    prefs.edit().putLong("lastExit", newestExit).apply();
                }
            } catch (Exception ignored) {
            }
        }

        // A missing crash.pending has length 0, so this block runs only when something has been
        // written there.
        if (new File(context.getFilesDir(), "crash.pending").length() > 0L) {
            File current = new File(context.getFilesDir(), "native-crash-current.txt");
            try {
                // look for the fatal signal marker within the first 512 KiB
                boolean fatalSignal = false;
                // If native-crash-current.txt does not exist, FileReader throws
                // FileNotFoundException, which the outer IOException catch swallows; the CrashTask
                // below is still queued.
                try (BufferedReader reader = new BufferedReader(new FileReader(current))) {
                    int scanned = 0;
                    String line;
                    // The line count adds one per line for the stripped terminator. A line that
                    // starts past 524288 characters (512 × 1024) is read but never compared, which
                    // ends the scan.
                    while ((line = reader.readLine()) != null && scanned < 524288) {
                        if (line.equals("=== Native fatal signal ===")) {
                            fatalSignal = true;
                            break;
                        }
                        scanned += line.length() + 1;
                    }
                }
                if (fatalSignal) {
                    CrashReporter.onNativeCrash(context);
                    // Copies the whole current file to native-crash.txt in 8 KiB chunks,
                    // overwriting any earlier copy.
                    try (InputStream in = new FileInputStream(current);
                         OutputStream out = new FileOutputStream(new File(context.getFilesDir(), "native-crash.txt"))) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) > 0) {
                            out.write(buffer, 0, read);
                        }
                        // Reporting and deletion happen only after the copy loop finishes, so an
                        // exception while copying leaves native-crash-current.txt in place.
                        CrashTelemetry.report(context, current);
                        current.delete();
                    }
                }
            } catch (IOException ignored) {
            }
            // Handed to CrashReporter.executor whenever crash.pending had content, whether or not
            // the fatal-signal marker was found.
            CrashTask task = new CrashTask(0, context);
            CrashReporter.executor.execute(task);
        }

        // Opening a PrintWriter on the file truncates it, so each launch replaces the previous
        // session's details; any failure is ignored.
        try (PrintWriter writer = new PrintWriter(new File(context.getFilesDir(), "session-info.txt"), "UTF-8")) {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            writer.println("Captured at session start; may differ from the installed version at export.");
            writer.println("Package: " + context.getPackageName());
            int sdkInt = Build.VERSION.SDK_INT;
            writer.println("Version: " + packageInfo.versionName + " ("
                    + (sdkInt >= Build.VERSION_CODES.P ? PackageInfoCompat.getLongVersionCode(packageInfo) : packageInfo.versionCode) + ")");
            writer.println("Session start epoch milliseconds: " + System.currentTimeMillis());
            writer.println("PID: " + android.os.Process.myPid());
            writer.println("Device: " + Build.MANUFACTURER + " " + Build.MODEL);
            writer.println("Android: " + Build.VERSION.RELEASE + " (SDK " + sdkInt + ")");
        } catch (Exception ignored) {
        }

        // The AppMonitor instance is not stored, so whatever it does must be arranged by its
        // constructor.
        new AppMonitor(this);
        registerActivityLifecycleCallbacks(new ActivityCallbacks());
    }
}
