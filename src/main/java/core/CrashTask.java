/*
 * Runs the crash job chosen by the selector. Selector 0 sends files/crash.pending through the
 * shared crash client, and any other value does nothing.
 */
package core;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/** Crash jobs run on CrashReporter.executor. 0: send files/crash.pending and clear it. */
public final class CrashTask implements Runnable {
    private final int selector;
    private final Context context;

    public CrashTask(int selector, Context context) {
        this.selector = selector;
        this.context = context;
    }

    @Override
    public void run() {
        if (selector == 0) {
            File pending = new File(context.getFilesDir(), "crash.pending");
            try {
                CrashReporter.client.sendFile("Crash exits since the last start", pending);
                // The file is deleted only after a successful send. On an IOException, including a
                // missing file, the file stays in place for a later run.
                pending.delete();
            } catch (IOException e) {
                Log.w("CrashTask", "crash.pending not sent", e);
            }
        }
    }
}
