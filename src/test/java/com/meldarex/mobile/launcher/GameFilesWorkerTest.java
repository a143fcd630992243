/*
 * Runs GameFilesWorker.doWork directly, on the test thread or on a spare thread, and checks its
 * result data, its progress updates, its foreground notifications, the files it leaves in the
 * app's external files dir and the requests the local game server received. setUp serves two files
 * but installs only SAMP/samp.img, so each first run has exactly one file, texdb/gta3/gta3.txd, to
 * fetch. worker() builds WorkerParameters whose progress and foreground callbacks append to the
 * progress and shown lists and hand back futures that are already complete. The activity manager
 * holds one app task unless a test empties it, and the last test enqueues the worker through
 * WorkManager to check that removing the task cancels it.
 */
package com.meldarex.mobile.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.pm.ServiceInfo;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.meldarex.mobile.launcher.config.AppEndpoints;
import com.meldarex.mobile.launcher.pack.InstalledState;
import com.meldarex.stubs.GameApiServer;
import com.google.common.util.concurrent.ListenableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The game files worker, run the way WorkManager runs it (doWork on a worker thread), with
 * WorkerParameters that record its progress and foreground notifications. installed.json lists
 * SAMP/samp.img (present) and texdb/gta3/gta3.txd (missing); the files and the client config
 * come from the game server stand-in through AppEndpoints.setBaseUrl. The app's versionCode is 357.
 */
@RunWith(RobolectricTestRunner.class)
public class GameFilesWorkerTest {
    /**
     * Holds the server's file tree, which JUnit deletes after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lists, because the worker can call back from its own thread while the test
     * thread reads them, as in the stop test.
     */
    private final List<Data> progress = new CopyOnWriteArrayList<>();
    private final List<ForegroundInfo> shown = new CopyOnWriteArrayList<>();
    private GameApiServer server;
    /**
     * Root that the server serves files from; game is the app's external files dir, where the
     * worker installs them.
     */
    private File served;
    private File game;

    @Before
    public void setUp() throws Exception {
        served = tmp.newFolder("server");
        put(served, "SAMP/samp.img", "samp archive");
        put(served, "texdb/gta3/gta3.txd", "gta3 textures");
        server = new GameApiServer();
        // Points the app's endpoints at the local server before any worker is built, so every
        // request in these tests reaches it.
        AppEndpoints.setBaseUrl(server.hostUrl());
        game = app.getExternalFilesDir(null);
        // Only samp.img is installed, so gta3.txd is the one missing file.
        put(game, "SAMP/samp.img", "samp archive");
        // The sizes are the UTF-8 byte lengths of the texts written by put: "samp archive" is 12
        // bytes and "gta3 textures" is 13.
        InstalledState.write(game, new InstalledState("1", 0, Arrays.asList(
                new InstalledState.Entry("SAMP/samp.img", 12),
                new InstalledState.Entry("texdb/gta3/gta3.txd", 13))));
        // Gives the app one task; withoutATaskTheCheckFailsBeforeAnyDownload replaces this with an
        // empty list.
        shadowOf(app.getSystemService(ActivityManager.class))
                .setAppTasks(Collections.singletonList(ShadowAppTask.newInstance()));
    }

    @After
    public void tearDown() {
        // Closes the server so its port and threads do not outlive the test.
        server.close();
    }

    @Test
    public void missingFilesAreDownloadedInTheForegroundThenTheClientIsReadyOrOutdated() throws Exception {
        // The served version equals the app's versionCode, so this run should end at stage
        // "ready".
        server.serveGameFiles(served, 357);
        GameFilesWorker worker = worker();
        // Runs synchronously, because every progress and foreground future the worker gets is
        // already complete.
        ListenableWorker.Result result = worker.doWork();
        assertEquals(ListenableWorker.Result.success(new Data.Builder().putString("stage", "ready").build()), result);
        assertArrayEquals(Files.readAllBytes(new File(served, "texdb/gta3/gta3.txd").toPath()),
                Files.readAllBytes(new File(game, "texdb/gta3/gta3.txd").toPath()));
        // The staging folder under .downloads must be gone once the file has been moved into
        // place.
        assertFalse(new File(game, ".downloads/game-files").exists());
        // Exactly one progress update, "downloading", which the worker sends because one file was
        // missing.
        assertEquals(Collections.singletonList(new Data.Builder().putString("stage", "downloading").build()), progress);

        // The first notification is the checking one and the last is the finished download at
        // 100%.
        ForegroundInfo first = shown.get(0), last = shown.get(shown.size() - 1);
        assertEquals(7104, first.getNotificationId());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, first.getForegroundServiceType());
        assertEquals("Checking game files", first.getNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("game_files", first.getNotification().getChannelId());
        assertEquals("Downloading game files", last.getNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("100%", last.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(100, last.getNotification().extras.getInt(Notification.EXTRA_PROGRESS));

        // The download is wrapped in DownloadTaskService, which is started once and then stopped;
        // each getNext call takes the next recorded intent.
        assertEquals(DownloadTaskService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(DownloadTaskService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Version 358 is one above the app's 357; gta3.txd is now installed, so the second worker
        // has nothing to download.
        server.serveGameFiles(served, 358);
        assertEquals(ListenableWorker.Result.success(new Data.Builder().putString("stage", "outdated").build()),
                worker().doWork());
        // The second run adds no progress, so the list still holds only the first run's entry.
        assertEquals(1, progress.size()); // nothing was missing the second time
    }

    @Test
    public void withoutATaskTheCheckFailsBeforeAnyDownload() throws Exception {
        server.serveGameFiles(served, 357);
        // With no app task the worker should give up before contacting the server.
        shadowOf(app.getSystemService(ActivityManager.class)).setAppTasks(Collections.emptyList());
        assertEquals(ListenableWorker.Result.failure(), worker().doWork());
        // No request at all reached the server, and the only notification is the first, checking
        // one.
        assertTrue(server.requests().isEmpty());
        assertEquals(1, shown.size());
    }

    @Test
    public void stoppingTheWorkerInterruptsTheDownload() throws Exception {
        server.serveGameFiles(served, 357);
        // Stalls the served transfer so the download is still running when the worker is stopped;
        // release() lets the server continue.
        server.stallAfter(4);
        GameFilesWorker worker = worker();
        // One-element array so the lambda on the other thread can hand its result back.
        ListenableWorker.Result[] result = new ListenableWorker.Result[1];
        Thread run = new Thread(() -> result[0] = worker.doWork());
        run.start();
        long end = System.currentTimeMillis() + 10_000;
        // A second foreground update means download progress is showing; waits for it for up to 10
        // seconds.
        while (shown.size() < 2) {
            if (System.currentTimeMillis() > end) fail("no download progress");
            Thread.sleep(20);
        }
        // Stops the worker while the transfer is stalled and only then releases the server, so the
        // stop lands mid-download.
        worker.stop();
        server.release();
        run.join(10_000);
        assertEquals(ListenableWorker.Result.failure(), result[0]);
        // A partial file is not installed, the file is requested once and never retried, and the
        // client config is not fetched after the stop.
        assertFalse(new File(game, "texdb/gta3/gta3.txd").exists());
        assertEquals(1, server.requests().stream().filter(r -> r.endsWith("gta3.txd")).count());
        assertFalse(server.requests().contains("GET /gta/launcher/config.json"));
    }

    @Test
    public void removingTheTaskCancelsTheWork() throws Exception {
        try {
            // WorkManager.initialize throws IllegalStateException when it has already run in this
            // process, so that case is ignored.
            WorkManager.initialize(app, new Configuration.Builder().build());
        } catch (IllegalStateException alreadyInitialized) { }
        WorkManager wm = WorkManager.getInstance(app);
        // The one-hour delay keeps the work enqueued but not running; get() waits until the
        // enqueue has been stored.
        wm.enqueueUniqueWork("launcher-game-files", ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(GameFilesWorker.class).setInitialDelay(1, TimeUnit.HOURS).build())
                .getResult().get();
        DownloadTaskService service = Robolectric.buildService(DownloadTaskService.class).create().get();
        // Simulates the user removing the app's task; the service should stop itself.
        service.onTaskRemoved(null);
        assertTrue(shadowOf(service).isStoppedBySelf());
        long end = System.currentTimeMillis() + 10_000;
        // Polls the unique work for up to 10 seconds until its state is CANCELLED.
        while (wm.getWorkInfosForUniqueWork("launcher-game-files").get().get(0).getState() != WorkInfo.State.CANCELLED) {
            if (System.currentTimeMillis() > end) fail("work not cancelled");
            Thread.sleep(20);
        }
    }

    /**
     * The inline executor runs the worker's background tasks on the calling thread, and the last
     * two lambdas record every progress and foreground call.
     */
    private GameFilesWorker worker() {
        return new GameFilesWorker(app, new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null,
                (ctx, id, data) -> { progress.add(data); return done(); },
                (ctx, id, info) -> { shown.add(info); return done(); }));
    }

    /**
     * An already-set future, so the worker never waits on a progress or foreground update.
     */
    private static ListenableFuture<Void> done() {
        SettableFuture<Void> f = SettableFuture.create();
        f.set(null);
        return f;
    }

    /**
     * Creates missing parent folders and writes the text as UTF-8.
     */
    private static void put(File root, String path, String text) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
