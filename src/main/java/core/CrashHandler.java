package core;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Uncaught-exception handler: appends the exception to files/crash.pending, which the next start
 * sends (CrashTask 0), then hands the exception on to the handler that was there before.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context, Thread.UncaughtExceptionHandler previous) {
        this.context = context;
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        try (PrintWriter out = new PrintWriter(new FileWriter(new File(context.getFilesDir(), "crash.pending"), true))) {
            out.println("Uncaught exception in thread " + thread.getName() + " at " + System.currentTimeMillis());
            error.printStackTrace(out);
        } catch (IOException ignored) {
        }
        if (previous != null) {
            previous.uncaughtException(thread, error);
        }
    }
}
