package com.meldarex.mobile.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldarex.mobile.R;
import com.meldarex.mobile.game.SAMP;
import com.meldarex.stubs.SampQueryServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The standalone launcher. Its server list is pointed at the query stand-in on this machine and
 * its crash collector at a small HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * settings.ini is read and written in windows-1251, so the tests decode it the same way.
     */
    private static final Charset CP1251 = Charset.forName("windows-1251");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Saved so restore can put the built-in entry back into the shared static array.
     */
    private final ClientConfig.Server fixed = ClientConfig.SERVERS[0];
    private final List<String> reports = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the collector handler reads it on the HTTP server's thread; the 413 test
     * changes it before the upload starts.
     */
    private volatile int collectorStatus = 200;
    private SampQueryServer standIn;
    private HttpServer collector;

    @Before
    public void pointServersAtThisMachine() throws Exception {
        // The query server reports 12 players of 100 under the name "Local RP".
        standIn = new SampQueryServer(12, 100, "Local RP");
        ClientConfig.SERVERS[0] = new ClientConfig.Server("Local RP", "127.0.0.1", standIn.port());
        // Port 0 lets the system pick a free port, which is read back when the crash URL is built.
        collector = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        collector.createContext("/crash", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                reports.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(collectorStatus, -1);
            exchange.close();
        });
        collector.start();
        ClientConfig.setCrashUrl("http://127.0.0.1:" + collector.getAddress().getPort() + "/crash");
    }

    @After
    public void restore() throws InterruptedException {
        // one upload runs at a time: let this test's finish before the next test's starts
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("crash-upload")) t.join(5000);
        ClientConfig.SERVERS[0] = fixed;
        ClientConfig.setCrashUrl(ClientConfig.CRASH_URL);
        standIn.close();
        collector.stop(0);
    }

    private File external(String path) {
        return new File(app.getExternalFilesDir(null), path);
    }

    private void write(File file, String text, Charset charset) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(charset));
    }

    /**
     * Tries up to 400 times at 20 ms, about 8 seconds, draining the main looper each round so
     * posted UI updates run; the final assert fails the test on timeout.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * setup() takes the activity through create, start and resume before the wait.
     */
    private LauncherActivity open() throws InterruptedException {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        TextView diag = launcher.findViewById(R.id.launcher_diag);
        idleUntil(() -> diag.getText().toString().contains("Вариант текстур"));
        return launcher;
    }

    private static String text(LauncherActivity launcher, int id) {
        return ((TextView) launcher.findViewById(id)).getText().toString();
    }

    /**
     * getNextStartedActivity takes the next recorded intent; entering the game means starting the
     * game activity and finishing the launcher.
     */
    private Intent assertEnteredGame(LauncherActivity launcher) {
        Intent game = shadowOf(app).getNextStartedActivity();
        assertEquals(SAMP.class.getName(), game.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        return game;
    }

    @Test
    public void showsTheServerOnlineAndEntersTheGameWithTheNickWrittenToSettings() throws Exception {
        // Host and port are blank, so any values found afterwards were written by the launcher.
        write(external("SAMP/settings.ini"), "[client]\nname = Tester\nhost = \nport = \n", CP1251);
        // Microphone already granted, so Play goes straight to the game with no permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        LauncherActivity launcher = open();

        assertEquals("Версия 1.0.241 (сборка 357)", text(launcher, R.id.launcher_version));
        assertEquals("Tester", text(launcher, R.id.launcher_nick));
        LinearLayout servers = launcher.findViewById(R.id.launcher_servers);
        assertEquals(1, servers.getChildCount());
        assertTrue(servers.getChildAt(0).isSelected());
        assertEquals("Local RP", ((TextView) servers.getChildAt(0).findViewById(R.id.server_title)).getText().toString());
        TextView detail = servers.getChildAt(0).findViewById(R.id.server_detail);
        // Once the query answers, the row shows host:port and online 12/100.
        idleUntil(() -> detail.getText().toString().equals("127.0.0.1:" + standIn.port() + "  -  онлайн 12/100"));

        launcher.findViewById(R.id.launcher_play).performClick();
        // The game intent must carry FLAG_ACTIVITY_CLEAR_TOP.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, assertEnteredGame(launcher).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String ini = new String(Files.readAllBytes(external("SAMP/settings.ini").toPath()), CP1251);
        // The nick is kept, host and port take the selected server, and a [gui] section with
        // androidkeyboard = 1 is appended.
        assertEquals("[client]\nname = Tester\nhost = 127.0.0.1\nport = " + standIn.port() + "\n\n[gui]\nandroidkeyboard = 1\n", ini);
        // Entering the game leaves a session.open marker, and a clean start sends no report.
        assertTrue(new File(app.getFilesDir(), "crash/session.open").isFile());
        assertTrue(reports.isEmpty());
    }

    @Test
    public void onlyANickOfThreeToTwentyAllowedCharactersEnablesPlay() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        LauncherActivity launcher = open();
        EditText nick = launcher.findViewById(R.id.launcher_nick);
        Button play = launcher.findViewById(R.id.launcher_play);
        // The default nick is "Player" followed by four digits, and it enables Play.
        assertTrue(nick.getText().toString().matches("Player\\d{4}"));
        assertTrue(play.isEnabled());
        // Rejected: 2 characters, 21 characters, Cyrillic letters and an inner space; each
        // disables Play and shows the hint.
        for (String bad : new String[] {"ab", "A23456789012345678901", "Игрок", "Two words"}) {
            nick.setText(bad);
            assertFalse(bad, play.isEnabled());
            assertEquals("Ник не подходит: 3-20 символов, латиница и цифры", text(launcher, R.id.launcher_nick_hint));
        }
        // Surrounding spaces are trimmed (the ini holds the nick without them), and the symbols [
        // ] $ ( ) @ . = _ are accepted.
        nick.setText(" [Ok]$(x)@.=_1 ");
        assertTrue(play.isEnabled());
        play.performClick();
        assertEnteredGame(launcher);
        String ini = new String(Files.readAllBytes(external("SAMP/settings.ini").toPath()), CP1251);
        assertTrue(ini, ini.startsWith("[client]\nname = [Ok]$(x)@.=_1\nhost = 127.0.0.1\n"));
    }

    @Test
    public void aServerThatDoesNotAnswerShowsUnreachable() throws Exception {
        // Closing the query server leaves the server's port with nothing to answer the query.
        int port = standIn.port();
        standIn.close();
        LauncherActivity launcher = open();
        TextView detail = ((LinearLayout) launcher.findViewById(R.id.launcher_servers)).getChildAt(0)
                .findViewById(R.id.server_detail);
        // Before any answer the row shows a checking text, which later turns into unreachable.
        assertEquals("127.0.0.1:" + port + "  -  проверяю…", detail.getText().toString());
        idleUntil(() -> detail.getText().toString().endsWith("  -  недоступен"));
    }

    @Test
    public void microphoneIsAskedOnceAndTheGameStartsWithoutIt() throws Exception {
        // Microphone not granted, so Play asks for it first.
        LauncherActivity launcher = open();
        launcher.findViewById(R.id.launcher_play).performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(launcher).getLastRequestedPermission().requestedPermissions[0]);
        // A shared preference records that the prompt was shown, which controls the dialog on the
        // next launch.
        assertTrue(app.getSharedPreferences("crmp", 0).getBoolean("mic_permission_asked", false));
        // Denying the permission still starts the game, with a toast saying voice chat is
        // receive-only.
        launcher.onRequestPermissionsResult(42, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Без микрофона голосовой чат работает только на прием", ShadowToast.getTextOfLatestToast());
        assertEnteredGame(launcher);

        // asked before and the system no longer asks: a dialog offers the settings or play without it
        LauncherActivity again = open();
        again.findViewById(R.id.launcher_play).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The positive button opens this app's details settings and leaves the launcher open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.meldarex.mobile", settings.getData().toString());
        assertFalse(again.isFinishing());
        again.findViewById(R.id.launcher_play).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEnteredGame(again);
    }

    @Test
    public void aSessionLeftOpenIsReportedWithTheGameLogAndSent() throws Exception {
        // The marker's lines are the session start time in ms, version name, version code and
        // build id, which reappear as session_started, session_version, session_code and
        // build_id.libsamp.
        write(new File(app.getFilesDir(), "crash/session.open"), "1700000000000\n1.0.240\n356\nabc123\n", StandardCharsets.UTF_8);
        // The tail of this log is shown in the diagnostics text and sent as the report's
        // exception.
        write(external("samp_log.txt"), "start\nconnect\nspawn\nsignal 11\n", StandardCharsets.UTF_8);
        LauncherActivity launcher = open();
        assertTrue(text(launcher, R.id.launcher_diag).contains("Лог прошлого запуска (последние строки):\nstart\nconnect\nspawn\nsignal 11"));

        // The upload runs in the background, so this waits for the collector to record one
        // request.
        idleUntil(() -> reports.size() == 1);
        JSONObject report = new JSONObject(reports.get(0));
        assertEquals("native", report.getString("kind"));
        assertEquals("Сессия оборвалась без штатного выхода", report.getString("reason"));
        assertEquals("start\nconnect\nspawn\nsignal 11\n", report.getString("exception"));
        assertEquals(1700000000000L, report.getLong("session_started"));
        assertEquals("1.0.240", report.getString("session_version"));
        assertEquals(356, report.getInt("session_code"));
        assertEquals("abc123", report.getJSONObject("build_id").getString("libsamp"));
        // versionCode is the running build, 357, while session_code keeps the marker's 356.
        assertEquals(357, report.getInt("versionCode"));
        // The marker is removed right away; the crash folder is empty only after the collector has
        // accepted the report.
        assertFalse(new File(app.getFilesDir(), "crash/session.open").exists());
        idleUntil(() -> new File(app.getFilesDir(), "crash").list().length == 0);
    }

    @Test
    public void aReportTooBigForTheCollectorIsShrunkAndKept() throws Exception {
        // The collector answers 413, the status for a body that is too large.
        collectorStatus = 413;
        write(new File(app.getFilesDir(), "crash/session.open"), "1\n", StandardCharsets.UTF_8);
        StringBuilder modlog = new StringBuilder();
        // Each line is "mod line N\n", 11 characters, so 6,000 lines make 66,000 characters.
        for (int i = 0; i < 6000; i++) modlog.append("mod line ").append(i % 10).append('\n');
        write(external("modlog.txt"), modlog.toString(), StandardCharsets.UTF_8);
        open();

        File dir = new File(app.getFilesDir(), "crash");
        idleUntil(() -> reports.size() == 1);
        // The first attempt carries the whole 66,000-character modlog.
        assertEquals(modlog.length(), new JSONObject(reports.get(0)).getString("modlog").length());
        // After the 413 one report is kept in the crash folder with its modlog cut to 40,000
        // characters.
        idleUntil(() -> {
            File[] kept = dir.listFiles();
            try {
                return kept.length == 1 && new JSONObject(new String(Files.readAllBytes(kept[0].toPath()),
                        StandardCharsets.UTF_8)).getString("modlog").length() == 40_000;
            } catch (Exception e) {
                return false;
            }
        });
        // The log is renamed to modlog.txt.sent once it has been taken into a report.
        assertTrue(external("modlog.txt.sent").isFile());
        assertFalse(external("modlog.txt").exists());
    }
}
