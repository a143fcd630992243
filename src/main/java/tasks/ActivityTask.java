/*
 * run branches on the selector given at construction, and only selector 1 does anything. It
 * locates the game log under Config.GAME_PATH, turns it into a FileProvider content URI and opens
 * a share chooser on the UI thread. Any other selector returns without effect.
 */
package tasks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.meldarex.mobile.Config;

import java.io.File;

/** Jobs for an activity, run on BackgroundWork.executor. 1: share the game log. */
public final class ActivityTask implements Runnable {
    private final Activity activity;
    private final int selector;

    public ActivityTask(Activity activity, int selector) {
        this.activity = activity;
        this.selector = selector;
    }

    @Override
    public void run() {
        if (selector == 1) {
            File log = new File(Config.GAME_PATH, "SAMP/samp_log.txt");
            // When the log is absent, only a warning is logged and no chooser opens.
            if (!log.exists()) {
                Log.w("ActivityTask", "no game log at " + log);
                return;
            }
            // getUriForFile throws IllegalArgumentException when the provider with this authority
            // does not cover the file's folder.
            Uri uri = FileProvider.getUriForFile(activity, "com.meldarex.mobile.provider", log);
            // The read-grant flag lets the receiving app open the content URI through the
            // provider.
            Intent send = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // run may execute off the main thread, so the chooser is started through
            // runOnUiThread.
            activity.runOnUiThread(() -> activity.startActivity(Intent.createChooser(send, log.getName())));
        }
    }
}
