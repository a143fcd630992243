/*
 * These Robolectric tests run UpdateActivity against a real UpdateService instance and a loopback
 * HTTP server that sends the bodies in the served map slowly. Each test first puts files in the
 * game folder and serves a JSON file list built with list and entry. It then sets the version, and
 * in some tests the APK address, on the service, and opens the screen. Next it calls
 * checkGameFilesUpdate and uses finishCheckAndAwaitNextScreen to let the downloads run until the
 * screen starts its next activity. The server and the service binding are set up again for every
 * test, and the server is stopped after each one.
 */
package samp.launcher.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.meldarex.mobile.Config;
import com.meldarex.mobile.R;
import com.meldarex.mobile.TestStorage;
import com.sun.net.httpserver.HttpServer;

import org.ini4j.Wini;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * The update screen with the real UpdateService. The master API stays hidden and its licence
 * check in force, so each test begins behind them: it gives the service what the API reply
 * carries (the file list's address, the version and the APK's address) as the reply handling
 * stores it, and ends the check the way it does.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The file server: path to body; each body goes out in four parts, 120 ms apart. */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * server, service and screen are replaced in each setup; screen stays null until openScreen
     * runs.
     */
    private HttpServer server;
    private File game;
    private UpdateService service;
    private UpdateActivity screen;

    @Before
    public void startFileServerAndService() throws Exception {
        // This is the folder whose files the service compares with the list and writes into;
        // relative list paths are resolved under it.
        game = TestStorage.gameFolder();
        // Port 0 lets the system pick a free port, which url() reads back. A backlog of 0 uses the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            if (body == null) {
                // For a path that is not served, the length -1 sends a 404 with no body, so
                // downloads of that path fail on their status.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // The full length is announced before any part is sent, so the client can check
            // afterwards that it got every byte.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int part = 0; part < 4; part++) {
                    // Integer division splits any length so that each byte goes out exactly once.
                    // For example, a 13-byte body has cut points 0, 3, 6, 9 and 13, which gives
                    // parts of 3, 3, 3 and 4 bytes.
                    out.write(body, part * body.length / 4, (part + 1) * body.length / 4 - part * body.length / 4);
                    out.flush();
                    // Four 120 ms pauses keep each response open for about half a second, so every
                    // download takes real time.
                    Thread.sleep(120);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared, so the server thread can still
                // see the interruption.
                Thread.currentThread().interrupt();
            }
        });
        server.start();

        // As in the launcher tests, the real service is created and its binder is registered for
        // the bind intent below.
        service = Robolectric.buildService(UpdateService.class).create().get();
        // as on a device, Config.init's Download folder lies on the shared storage
        Config.PATH_DOWNLOADS = new File(game.getParentFile(), "Download").getAbsolutePath() + "/";
        Intent intent = new Intent(app, UpdateService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, new ComponentName(app, UpdateService.class), service.onBind(intent));
    }

    @After
    public void stopFileServer() {
        // A delay of 0 closes the server at once, without waiting for exchanges still running.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void serve(String path, String body) {
        served.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 s of wall time. Each round also runs whatever the
        // background threads posted to the main looper. The final assert fails the test if the
        // condition never became true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Opens the screen as the splash does and lets it reach the service. */
    private void openScreen() throws InterruptedException {
        Intent open = new Intent(app, UpdateActivity.class).putExtra("mode", "GameUpdate");
        screen = Robolectric.buildActivity(UpdateActivity.class, open).setup().get();
        // The screen counts as having reached the service once the service holds a messenger for
        // it.
        idleUntil(() -> service.getMActivityMessenger() != null);
    }

    /** Ends the update check as the API reply handling does once it has stored the addresses. */
    private Intent finishCheckAndAwaitNextScreen() throws InterruptedException {
        service.setUpdateStatus(UpdateActivity.UpdateStatus.Undefined);
        Intent[] next = new Intent[1];
        // The intent is stored in a one-element array because the lambda cannot assign a local.
        // The short-circuit matters because getNextStartedActivity removes the intent it returns.
        // idleUntil checks the condition one last time for its assert, and without the
        // short-circuit that second call would return null.
        idleUntil(() -> next[0] != null || (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return next[0];
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String list(String... entries) {
        // Values are joined as they are, with no JSON escaping, so paths and URLs must not contain
        // quotes.
        return "{\"files\":[" + String.join(",", entries) + "]}";
    }

    private String entry(String path, String urlPath, long size) {
        return "{\"path\":\"" + path + "\",\"url\":\"" + url(urlPath) + "\",\"size\":" + size + ",\"gpu\":\"all\"}";
    }

    @Test
    public void dataUpdateDownloadsMissingAndChangedFilesInsideTheGameFolder() throws Exception {
        // The kept file has 3 bytes, the size the list gives for it. The changed file has 1 byte
        // where the list says 13.
        File kept = new File(game, "data/ok.dat");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), new byte[] {1, 2, 3});
        File changed = new File(game, "data/gta.dat");
        Files.write(changed.toPath(), new byte[] {9});
        serve("/gta.dat", "gta data file");
        serve("/car.dff", "car model");
        // The listed sizes match the served bodies: "gta data file" is 13 bytes and "car model" is
        // 9. The last entry points outside the game folder.
        serve("/list.json", list(
            entry("SAMP/settings.ini", "/settings.ini", 999),
            entry("data/ok.dat", "/ok.dat", 3),
            entry("data/gta.dat", "/gta.dat", 13),
            entry("models/car.dff", "/car.dff", 9),
            entry("../outside.txt", "/car.dff", 9)));
        service.setMUpdateVersion("1.0.241");
        openScreen();

        service.checkGameFilesUpdate(url("/list.json"));
        // Only two files are queued: gta.dat, whose size differs, and models/car.dff, which is
        // missing. ok.dat matches its listed size, and neither settings.ini nor ../outside.txt is
        // queued.
        assertEquals(2, service.getMUpdateFiles().size());
        Intent next = finishCheckAndAwaitNextScreen();

        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("gta data file", new String(Files.readAllBytes(changed.toPath()), StandardCharsets.UTF_8));
        assertEquals("car model", new String(Files.readAllBytes(new File(game, "models/car.dff").toPath()), StandardCharsets.UTF_8));
        assertEquals(3, kept.length());
        // Nothing was written for the entry that climbs out of the game folder.
        assertFalse(new File(game.getParentFile(), "outside.txt").exists());
        assertEquals("Player", new Wini(new File(game, "SAMP/settings.ini")).get("client", "name"));
        // The pattern accepts either 1 or 2 files done out of 2. The actual text is passed as the
        // message so that a failure shows it.
        assertTrue(text(R.id.textView_file_count), text(R.id.textView_file_count).matches("ไฟล์รวม : [12] / 2"));
        assertTrue(text(R.id.textView_file_percent).endsWith("%"));
        // Files that downloaded successfully are removed from the service's list.
        assertTrue(service.getMUpdateFiles().isEmpty());
    }

    @Test
    public void gameUpdateDownloadsTheApkAndOffersItToTheInstaller() throws Exception {
        File kept = new File(game, "data/ok.dat");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), new byte[] {1, 2, 3});
        serve("/list.json", list(entry("data/ok.dat", "/ok.dat", 3)));
        // A 4000-byte body, sent in four 1000-byte parts. It is put in the map directly because it
        // is raw bytes and not a UTF-8 string.
        byte[] apk = new byte[4000];
        apk[0] = 'P';
        served.put("/app.apk", apk);
        service.setMUpdateVersion("1.0.242");
        service.setMUpdateGameURL(url("/app.apk"));
        openScreen();

        service.checkGameFilesUpdate(url("/list.json"));
        // ok.dat matches its listed size, so no data file is queued and only the APK is
        // downloaded.
        assertTrue(service.getMUpdateFiles().isEmpty());
        Intent install = finishCheckAndAwaitNextScreen();

        File downloaded = new File(Config.PATH_DOWNLOADS, "app-debug.apk");
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("com.meldarex.mobile.provider", install.getData().getAuthority());
        // The installer gets a content URI under the app's provider authority, together with
        // permission to read it.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("ไฟล์รวม : 1 / 1", text(R.id.textView_file_count));
        // The screen stays open while it waits for the installer's result.
        assertFalse(screen.isFinishing());

        // A cancelled result from the installer makes the screen delete the APK, return to the
        // splash and finish.
        shadowOf(screen).receiveResult(install, Activity.RESULT_CANCELED, null);
        assertFalse(downloaded.exists());
        assertEquals(SplashActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aGameDownloadTheServerRefusesIsReportedOnceAndTheScreenReturnsToSplash() throws Exception {
        File kept = new File(game, "data/ok.dat");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), new byte[] {1, 2, 3});
        serve("/list.json", list(entry("data/ok.dat", "/ok.dat", 3)));
        service.setMUpdateVersion("1.0.242");
        // /missing.apk is not in the map, so the server answers 404 and the download ends with an
        // error.
        service.setMUpdateGameURL(url("/missing.apk"));
        openScreen();

        service.checkGameFilesUpdate(url("/list.json"));
        Intent next = finishCheckAndAwaitNextScreen();

        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("เกิดข้อผิดพลาดในการทำงาน !", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFileTheServerLacksIsKeptForTheNextTryAndTheScreenReturnsToSplash() throws Exception {
        // The file exists neither on the server nor in the game folder, so it is queued and its
        // download fails with 404.
        serve("/list.json", list(entry("models/gone.dff", "/gone.dff", 5)));
        service.setMUpdateVersion("1.0.241");
        openScreen();

        service.checkGameFilesUpdate(url("/list.json"));
        Intent next = finishCheckAndAwaitNextScreen();

        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(new File(game, "models/gone.dff").exists());
        // The failed file stays in the service's list, so the next check tries it again.
        assertEquals(1, service.getMUpdateFiles().size());
    }

    @Test
    public void anEmptyListOrAnUnreachableServerEndsTheCheckInError() throws Exception {
        serve("/list.json", "");
        // An empty body makes the call throw this exact message.
        Exception empty = assertThrows(Exception.class, () -> service.checkGameFilesUpdate(url("/list.json")));
        assertEquals("Empty file list from server", empty.getMessage());

        serve("/list.json", "{}");
        // "{}" has no "files" array, so the JSON parsing throws.
        assertThrows(org.json.JSONException.class, () -> service.checkGameFilesUpdate(url("/list.json")));

        // With the server stopped, the connection itself fails. Even so, the file list must be
        // left empty and not null.
        server.stop(0);
        assertThrows(Exception.class, () -> service.checkGameFilesUpdate(url("/list.json")));
        assertNotNull(service.getMUpdateFiles());
        assertTrue(service.getMUpdateFiles().isEmpty());
    }
}
