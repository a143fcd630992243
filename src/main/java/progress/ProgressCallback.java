package progress;

import android.content.Context;

import com.meldarex.mobile.launcher.GameFilesWorker;

/**
 * Download progress of GameFilesWorker: shows the bytes done in the worker's foreground
 * notification, at most perSecond times a second (the last update, done == total, always shows).
 */
public final class ProgressCallback {
    private final GameFilesWorker worker;
    private final int perSecond;
    /** The app context; GameFiles.download takes the game folder and addresses from it. */
    public final Context context;

    public ProgressCallback(GameFilesWorker worker, int perSecond, Context context) {
        this.worker = worker;
        this.perSecond = perSecond;
        this.context = context;
    }

    public void onProgress(long done, long total) {
        long now = System.currentTimeMillis();
        if (done < total && now - worker.lastProgressTime < 1000 / perSecond) return;
        worker.lastProgressTime = now;
        worker.setForegroundAsync(worker.buildForegroundInfo("Downloading game files", done, total));
    }
}
