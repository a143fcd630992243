package core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** The process's crash reporting: its client, the executor its tasks run on, native crash count. */
public final class CrashReporter {
    public static final CrashClient client = new CrashClient();
    public static final Executor executor = Executors.newSingleThreadExecutor();

    private CrashReporter() {}

    /** Counts a native crash of an earlier session (prefs "crash-reports") and tells Crashlytics. */
    public static void onNativeCrash(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("crash-reports", Context.MODE_PRIVATE);
        int count = prefs.getInt("nativeCrashes", 0) + 1;
        prefs.edit().putInt("nativeCrashes", count).apply();
        FirebaseCrashlytics.getInstance().setCustomKey("native_crashes", count);
    }
}
