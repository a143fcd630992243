/*
 * The constructor registers the instance with the application, so the system's trim-memory and
 * low-memory callbacks become Crashlytics log lines from then on. Configuration changes are
 * ignored.
 */
package monitor;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/** Logs the system's memory warnings to Crashlytics for the rest of the process's life. */
public final class AppMonitor implements ComponentCallbacks2 {
    public AppMonitor(Application application) {
        // Each instance built registers itself again, so two instances would log every warning
        // twice.
        application.registerComponentCallbacks(this);
    }

    @Override
    public void onTrimMemory(int level) {
        // The level is the raw ComponentCallbacks2 constant, logged as a number.
        FirebaseCrashlytics.getInstance().log("Trim memory, level " + level);
    }

    @Override
    public void onLowMemory() {
        FirebaseCrashlytics.getInstance().log("Low memory");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {}
}
