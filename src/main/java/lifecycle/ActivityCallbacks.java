/*
 * Records each resumed activity in Crashlytics: the full class name as a custom key and the simple
 * name as a log line. Every other lifecycle event is ignored.
 */
package lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/** Keeps the screen in front as crash context: the Crashlytics key "activity" and a log line. */
public final class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityResumed(Activity activity) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // A custom key keeps only its latest value, so after several screens it names just the
        // last one resumed, while the log lines below add up in order.
        crashlytics.setCustomKey("activity", activity.getClass().getName());
        crashlytics.log("Resumed " + activity.getClass().getSimpleName());
    }

    /**
     * The remaining callbacks exist only to satisfy the interface and are left empty.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
