package hooks;

import android.util.Log;

/** Handlers for failed background jobs. 2: log the failure; the game keeps running. */
public final class DefaultHook implements Thread.UncaughtExceptionHandler {
    private final int selector;

    public DefaultHook(int selector) {
        this.selector = selector;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        if (selector == 2) {
            Log.e("BackgroundWork", "background job failed in " + thread.getName(), error);
        }
    }
}
