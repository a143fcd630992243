package lifecycle;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;

import java.util.List;

/** The process exits that the system recorded for a package (API 30+), newest first. */
public final class ExitReasons {
    private ExitReasons() {}

    public static List<ApplicationExitInfo> historical(ActivityManager activityManager, String packageName) {
        return activityManager.getHistoricalProcessExitReasons(packageName, 0, 0);
    }
}
