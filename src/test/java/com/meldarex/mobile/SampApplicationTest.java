/*
 * Robolectric tests of SampApplication's start-up and crash reporting. Crashlytics calls are read
 * back from ShadowLog under the tag "Crashlytics", and crash files are checked in filesDir. They
 * cover the collection setting and version keys, the messaging channel, the default
 * uncaught-exception handler and session-info.txt. They also cover reporting of system-recorded
 * exits, crash.pending and native dumps, each report sent once on CrashReporter.executor. Tests
 * that restart clear the log, call onCreate again and wait for the executor before asserting.
 */
package com.meldarex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.NotificationManager;
import android.content.Context;


import core.CrashHandler;
import core.CrashReporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SampApplicationTest {
    /**
     * Robolectric creates the application and runs its onCreate before each test, so start-up
     * output is already logged when a test begins.
     */
    private final SampApplication app = (SampApplication) RuntimeEnvironment.getApplication();

    /** What the Crashlytics stand-in was given, in order. */
    private static String crashlytics() {
        // Messages are joined with newlines so a contains check can match multi-line entries, such
        // as an exit line followed by its description.
        return ShadowLog.getLogsForTag("Crashlytics").stream()
                .map(item -> item.msg).collect(Collectors.joining("\n"));
    }

    private static void drainCrashExecutor() throws InterruptedException {
        // Queues a latch countdown after whatever onCreate submitted and waits up to 10 s. The
        // assertions that follow rely on that earlier work having completed by then.
        CountDownLatch done = new CountDownLatch(1);
        CrashReporter.executor.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private File file(String name) {
        return new File(app.getFilesDir(), name);
    }

    @Test
    public void processStartSetsUpCrashReportingChannelAndSessionInfo() throws Exception {
        String log = crashlytics();
        assertTrue(log, log.contains("collection enabled"));
        // The version code 357 and name 1.0.241 are set as Crashlytics keys.
        assertTrue(log, log.contains("key client_version_code=357"));
        assertTrue(log, log.contains("key client_version_name=1.0.241"));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("messaging"));
        // Start-up installs CrashHandler as the process-wide default handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        String info = new String(Files.readAllBytes(file("session-info.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(info, info.contains("Package: com.meldarex.mobile"));
        assertTrue(info, info.contains("Version: 1.0.241 (357)"));
    }

    @Test
    public void crashExitsAreSentOnceAcrossStarts() throws Exception {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // the shadow lists the last one added first: newest first, as the platform does
        shadowOf(am).addApplicationExitInfo(exit(ApplicationExitInfo.REASON_CRASH, 1000, "npe"));
        // Timestamps 1000, 2000 and 3000 make each exit identifiable in the sent text.
        shadowOf(am).addApplicationExitInfo(exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 2000, "signal 11"));
        shadowOf(am).addApplicationExitInfo(exit(ApplicationExitInfo.REASON_ANR, 3000, "anr"));

        // Clearing keeps only this onCreate's Crashlytics output for the checks.
        ShadowLog.clear();
        app.onCreate();
        drainCrashExecutor();
        String sent = crashlytics();
        // Each crash or native crash is sent as "Process exit: <reason> at <timestamp>" with the
        // description on the next line. The ANR exit is not sent.
        assertTrue(sent, sent.contains("Process exit: " + ApplicationExitInfo.REASON_CRASH_NATIVE + " at 2000\nsignal 11"));
        assertTrue(sent, sent.contains("Process exit: " + ApplicationExitInfo.REASON_CRASH + " at 1000\nnpe"));
        assertFalse(sent, sent.contains("anr"));
        // crash.pending is gone once its content has been sent.
        assertFalse(file("crash.pending").exists());

        ShadowLog.clear();
        // The same three exits are still recorded, yet a second start sends none of them.
        app.onCreate();
        drainCrashExecutor();
        assertFalse(crashlytics(), crashlytics().contains("Process exit"));
        assertFalse(file("crash.pending").exists());
    }

    private static ApplicationExitInfo exit(int reason, long timestamp, String description) {
        return ApplicationExitInfoBuilder.newBuilder().setProcessName("com.meldarex.mobile")
                .setReason(reason).setTimestamp(timestamp).setDescription(description).build();
    }

    @Test
    public void nativeCrashMarkerIsCopiedCountedAndSent() throws Exception {
        Files.write(file("crash.pending").toPath(), "Process exit: 5 at 1\n".getBytes(StandardCharsets.UTF_8));
        // The dump contains the native fatal-signal marker line, which decides whether it is
        // taken.
        String dump = "backtrace\n=== Native fatal signal ===\nSIGSEGV\n";
        Files.write(file("native-crash-current.txt").toPath(), dump.getBytes(StandardCharsets.UTF_8));

        ShadowLog.clear();
        app.onCreate();
        drainCrashExecutor();

        // A dump with the marker is moved unchanged to native-crash.txt, and the nativeCrashes
        // counter in the "crash-reports" preferences rises from 0 to 1.
        assertFalse(file("native-crash-current.txt").exists());
        assertEquals(dump, new String(Files.readAllBytes(file("native-crash.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals(1, app.getSharedPreferences("crash-reports", Context.MODE_PRIVATE).getInt("nativeCrashes", 0));
        String sent = crashlytics();
        // The dump is sent whole, after a "Native crash in <package>" line.
        assertTrue(sent, sent.contains("Native crash in com.meldarex.mobile\n" + dump));
        assertTrue(sent, sent.contains("Process exit: 5 at 1"));
    }

    @Test
    public void dumpWithoutMarkerStaysAndPendingIsStillSent() throws Exception {
        Files.write(file("crash.pending").toPath(), "Process exit: 4 at 1\n".getBytes(StandardCharsets.UTF_8));
        // Without the marker line the dump stays where it is and no native-crash.txt appears, but
        // the pending exit is still sent.
        Files.write(file("native-crash-current.txt").toPath(), "no marker\n".getBytes(StandardCharsets.UTF_8));

        ShadowLog.clear();
        app.onCreate();
        drainCrashExecutor();

        assertTrue(file("native-crash-current.txt").exists());
        assertFalse(file("native-crash.txt").exists());
        assertTrue(crashlytics().contains("Process exit: 4 at 1"));
    }

    @Test
    public void uncaughtExceptionIsQueuedForNextStartAndPassedOn() throws Exception {
        Throwable[] passedOn = new Throwable[1];
        // The lambda plays the next handler in the chain; the one-element array lets it record the
        // error, since a lambda can only capture effectively final locals.
        CrashHandler handler = new CrashHandler(app, (thread, error) -> passedOn[0] = error);
        IllegalStateException error = new IllegalStateException("boom");
        // Calling the handler directly leaves the test thread running.
        handler.uncaughtException(Thread.currentThread(), error);

        assertSame(error, passedOn[0]);
        String pending = new String(Files.readAllBytes(file("crash.pending").toPath()), StandardCharsets.UTF_8);
        // crash.pending holds the throwable's class name and message, ready to be sent on the next
        // start.
        assertTrue(pending, pending.contains("java.lang.IllegalStateException: boom"));
    }
}
