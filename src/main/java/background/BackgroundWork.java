package background;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** The game's background jobs run here, one at a time; an exception that escapes one goes to hook. */
public final class BackgroundWork {
    public static Thread.UncaughtExceptionHandler hook;

    public static final Executor executor = Executors.newSingleThreadExecutor(job -> {
        Thread thread = new Thread(job, "background-work");
        thread.setUncaughtExceptionHandler((t, e) -> {
            Thread.UncaughtExceptionHandler handler = hook != null ? hook : Thread.getDefaultUncaughtExceptionHandler();
            if (handler != null) {
                handler.uncaughtException(t, e);
            }
        });
        return thread;
    });

    private BackgroundWork() {}
}
