/*
 * Robolectric tests drive SRPLauncherModule through ReactHostExample, where each host.call hands a
 * module method a Promise and the test then reads its code, message or value. setUp builds an
 * activity, a GameApiServer stub listing one hosted server that points at a local SampQueryServer
 * stub, and sets the module's static hosted-list URL to that stub. Tests check settings.ini under
 * the activity's external files directory, the launcher SharedPreferences, server listing and
 * querying, launch intents, log sharing and error codes. tearDown invalidates the module and
 * closes both stubs.
 */
package com.meldarex.mobile.launcher.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.meldarex.mobile.TestStorage;
import com.meldarex.mobile.game.SAMP;
import com.meldarex.stubs.GameApiServer;
import com.meldarex.stubs.SampQueryServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** SRPLauncherModule called as the React Native host calls it (ReactHostExample). */
@RunWith(RobolectricTestRunner.class)
public class LauncherModuleTest {
    /**
     * Its external files directory holds settings.ini and the game files, and its shadow records
     * the intents the module starts.
     */
    private Activity activity;
    private ReactHostExample host;
    private SRPLauncherModule module;
    private File ini;
    private GameApiServer api;
    private SampQueryServer samp;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new ReactHostExample(activity);
        module = host.module;
        // The file may not exist yet; initialize or writeIni creates it.
        ini = new File(activity.getExternalFilesDir(null), "SAMP/settings.ini");
        api = new GameApiServer();
        // The query test expects players 12, maxPlayers 100 and name "Local RP" back from this
        // stub.
        samp = new SampQueryServer(12, 100, "Local RP");
        // Id 5 is what the launch test passes as serverId "5"; the address and port lead to the
        // query stub.
        api.addHostedServer(5, "Hosted RP", "127.0.0.1", samp.port(), 3, 50, false);
        // The setter is static, so its value outlives a test; each setUp resets it to the new
        // stub's URL.
        SRPLauncherModule.setHostedServersUrl(api.baseUrl() + "/servers.php");
    }

    @After
    public void tearDown() {
        module.invalidate();
        samp.close();
        api.close();
    }

    /**
     * Takes alternating key and value arguments. An odd count fails at kv[i + 1], and a non-String
     * key fails the cast. Any Number is stored as a double, so 45 is sent as 45.0.
     */
    private static WritableMap map(Object... kv) {
        WritableMap m = Arguments.createMap();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v == null) m.putNull(k);
            else if (v instanceof String) m.putString(k, (String) v);
            else if (v instanceof Boolean) m.putBoolean(k, (Boolean) v);
            else m.putDouble(k, ((Number) v).doubleValue());
        }
        return m;
    }

    /**
     * Fails if the promise was rejected, using the code as the assertion message. Numbers in the
     * returned map come back as Double, hence expectations such as 60.0.
     */
    private static Map<String, Object> ok(Promise p) {
        assertNull(p.message(), p.code());
        return ((ReadableMap) p.value()).toHashMap();
    }

    private String iniText() throws Exception {
        return new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8);
    }

    private void writeIni(String text) throws Exception {
        ini.getParentFile().mkdirs();
        Files.write(ini.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns only the rejection code, which is null if the launch resolved.
     */
    private String launchError(Object... request) throws Exception {
        return host.call(p -> module.launchGame(map(request), p)).code();
    }

    @Test
    public void settingsGoToSettingsIniAndLauncherPreferences() throws Exception {
        Map<String, Object> init = ok(host.call(module::initialize));
        assertEquals(true, init.get("initialized"));
        assertEquals("etc2", init.get("gpuFormat"));
        assertTrue(iniText().contains("[gui]"));

        // The returned settings report fpsLimit 60.0 although 45 was sent, while the FPS_LIMIT
        // preference keeps 45. Version "0.3.7-R3" comes back as index 2.0, and messageCount 6.0 is
        // returned though it was never sent.
        Map<String, Object> saved = ok(host.call(p -> module.setLauncherSettings(
                map("nickname", "Ana_Lima", "fpsLimit", 45, "clientVersion", "0.3.7-R3", "voice", false), p)));
        assertEquals("Ana_Lima", saved.get("nickname"));
        assertEquals(60.0, saved.get("fpsLimit"));
        assertEquals(2.0, saved.get("clientVersionIndex"));
        assertEquals("0.3.7-R3", saved.get("gameVersion"));
        assertEquals(false, saved.get("voice"));
        assertEquals(6.0, saved.get("messageCount"));
        SharedPreferences prefs = activity.getSharedPreferences("configlauncher", Context.MODE_PRIVATE);
        assertEquals(45, prefs.getInt("FPS_LIMIT", 0));
        assertTrue(iniText().contains("name = Ana_Lima"));
        assertTrue(iniText().contains("androidkeyboard = 0"));

        // getNickname and getLauncherSettings must both show the new name, and the full map, with
        // only nickname changed, must match, so setNickname touches no other field.
        assertNull(host.call(p -> module.setNickname("Bob_Ray", p)).code());
        assertEquals("Bob_Ray", host.call(module::getNickname).value());
        saved.put("nickname", "Bob_Ray");
        assertEquals(saved, ok(host.call(module::getLauncherSettings)));
    }

    @Test
    public void serversComeFromTheHostedListAndTheInfoQuery() throws Exception {
        // Each entry's id is host:port, serverId comes back as a double and source is "hosted".
        List<Object> hosted = ((WritableArray) host.call(module::fetchHostedServers).value()).toArrayList();
        assertEquals(1, hosted.size());
        Map<?, ?> listed = (Map<?, ?>) hosted.get(0);
        assertEquals("Hosted RP", listed.get("name"));
        assertEquals("127.0.0.1:" + samp.port(), listed.get("id"));
        assertEquals(5.0, listed.get("serverId"));
        assertEquals("hosted", listed.get("source"));

        Map<String, Object> queried = ok(host.call(p -> module.queryServer("127.0.0.1", samp.port(), p)));
        assertEquals("Local RP", queried.get("name"));
        assertEquals(12.0, queried.get("players"));
        assertEquals(100.0, queried.get("maxPlayers"));
        // Mode and language come from the stub itself, not from the setUp arguments.
        assertEquals("Freeroam", queried.get("mode"));
        assertEquals("Russian", queried.get("language"));
        assertEquals(true, queried.get("favorite"));
        assertEquals("favorite", queried.get("source"));
        assertTrue((Double) queried.get("pingMs") >= 1);
    }

    @Test
    public void launchWritesSettingsAndStartsTheGame() throws Exception {
        // Loads the hosted list before launching by serverId.
        host.call(module::fetchHostedServers);
        // Creates every file the launch's file check looks for: two .img files plus four files for
        // each of five texture databases, 22 one-byte files in all.
        for (String f : new String[] {"texdb/gta3.img", "texdb/samp.img"}) writeGameFile(f);
        for (String db : new String[] {"gta3", "gta_int", "mobile", "samp", "txd"}) {
            for (String s : new String[] {".txt", ".etc2.dat", ".etc2.tmb", ".etc2.toc"}) writeGameFile("texdb/" + db + "/" + db + s);
        }
        // The old ini holds a password and an androidkeyboard line; after launch the password must
        // be gone and androidkeyboard kept.
        writeIni("[client]\nname = Old\nhost = \nport = 7777\npassword = secret\n\n[gui]\nandroidkeyboard = 0\n");

        // serverId "5" resolves to the hosted entry, and the resolved serverId is returned as
        // host:port.
        Map<String, Object> byId = ok(host.call(p -> module.launchGame(
                map("nickname", "Ana_Lima", "serverId", "5", "password", "pw", "validateFiles", true), p)));
        assertEquals("127.0.0.1:" + samp.port(), byId.get("serverId"));
        assertTrue(activity.isFinishing());
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(SAMP.class.getName(), game.getComponent().getClassName());
        assertEquals("127.0.0.1", game.getStringExtra("samp.host"));
        assertEquals(samp.port(), game.getIntExtra("samp.port", 0));
        assertEquals("Ana_Lima", game.getStringExtra("samp.nickname"));
        assertEquals("pw", game.getStringExtra("samp.password"));
        String text = iniText();
        assertTrue(text, text.contains("name = Ana_Lima") && text.contains("host = 127.0.0.1")
                && text.contains("port = " + samp.port()) && text.contains("androidkeyboard = 0"));
        // The password travels only in the intent extra; no "password" text may remain in the ini.
        assertFalse(text.contains("password"));

        // A fresh activity and host, because the first module already launched and has finished
        // its activity.
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        ReactHostExample other = new ReactHostExample(second);
        ok(other.call(p -> other.module.launchGame(
                map("nickname", "Bob", "host", " localhost ", "port", 7777, "validateFiles", false), p)));
        assertEquals("localhost", shadowOf(second).getNextStartedActivity().getStringExtra("samp.host"));
        assertTrue(iniText().contains("host = localhost"));
        // tearDown invalidates only the first module, so this one is released here.
        other.module.invalidate();
    }

    private void writeGameFile(String path) throws Exception {
        File f = new File(activity.getExternalFilesDir(null), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[] {1});
    }

    @Test
    public void logsAreSharedAndTeardownRefusesLaterCalls() throws Exception {
        // The log sits under TestStorage's game folder, not the activity's files directory.
        File log = new File(TestStorage.gameFolder(), "SAMP/samp_log.txt");
        Files.write(log.toPath(), "log".getBytes(StandardCharsets.UTF_8));
        assertNull(host.call(module::shareLogs).code());
        Intent chooser = null;
        // Sharing finishes later, so this polls up to 400 times, about 2 seconds, idling the main
        // looper until the chooser intent appears.
        for (int i = 0; i < 400 && chooser == null; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        assertTrue(module.prepareImagePipeline());
        // After invalidate, every call tried here rejects with E_MODULE_DESTROYED.
        module.invalidate();
        assertEquals("E_MODULE_DESTROYED", host.call(module::getNickname).code());
        assertEquals("E_MODULE_DESTROYED", host.call(module::getCapabilities).code());
    }

    @Test
    public void queryErrorsHaveTheirCodes() throws Exception {
        // A host starting with a hyphen and a fractional port are both rejected as bad endpoints.
        assertEquals("E_INVALID_ENDPOINT", host.call(p -> module.queryServer("-bad.net", 7777, p)).code());
        assertEquals("E_INVALID_ENDPOINT", host.call(p -> module.queryServer("127.0.0.1", 7777.5, p)).code());
        // Two loopback sockets on free ports: silent never replies, so the query times out; junk
        // sends one reply.
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
             DatagramSocket junk = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            assertEquals("E_QUERY_TIMEOUT", host.call(p -> module.queryServer("127.0.0.1", silent.getLocalPort(), p)).code());
            // The thread waits for the module's request and answers with a 12-byte packet that is
            // not a valid info reply. Errors are ignored, so a failure shows up as a wrong code.
            Thread answer = new Thread(() -> {
                try {
                    DatagramPacket in = new DatagramPacket(new byte[64], 64);
                    junk.receive(in);
                    junk.send(new DatagramPacket("SAMPxxxxxxi\0".getBytes(StandardCharsets.US_ASCII), 12, in.getSocketAddress()));
                } catch (Exception ignored) {
                }
            });
            answer.start();
            assertEquals("E_QUERY_PROTOCOL", host.call(p -> module.queryServer("127.0.0.1", junk.getLocalPort(), p)).code());
        }
    }

    @Test
    public void hostedListErrorsHaveTheirCodes() throws Exception {
        // An entry without the expected fields makes parsing fail.
        api.putFile("/broken.json", "{\"query\":[{\"number\":1}]}".getBytes(StandardCharsets.UTF_8));
        SRPLauncherModule.setHostedServersUrl(api.rootUrl() + "/broken.json");
        assertEquals("E_HOSTED_PARSE", host.call(module::fetchHostedServers).code());
        api.putFile("/empty.json", "{\"query\":[]}".getBytes(StandardCharsets.UTF_8));
        SRPLauncherModule.setHostedServersUrl(api.rootUrl() + "/empty.json");
        // With an empty list and no host given, launch has no server to pick.
        assertEquals("E_NO_SERVERS", launchError("nickname", "Ana", "validateFiles", false));
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network comes last because it makes the following fetch fail before
        // any request.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("E_NETWORK_UNAVAILABLE", host.call(module::fetchHostedServers).code());
    }

    @Test
    public void launchChecksNicknamePasswordServerAndGameFiles() throws Exception {
        // A two-letter name and a name with a space are rejected, while "Ana" passes, since the
        // later checks fail on other codes.
        assertEquals("E_INVALID_NICKNAME", launchError("nickname", "ab", "validateFiles", false));
        assertEquals("E_INVALID_NICKNAME", launchError("nickname", "Ana Lima", "validateFiles", false));
        // Omitting validateFiles, or giving host without port, is an invalid argument.
        assertEquals("E_INVALID_ARGUMENT", launchError("nickname", "Ana"));
        assertEquals("E_INVALID_ARGUMENT", launchError("nickname", "Ana", "host", "127.0.0.1", "validateFiles", false));
        assertEquals("E_SERVER_NOT_FOUND", launchError("nickname", "Ana", "serverId", "9", "validateFiles", false));
        // A NUL character in the password is rejected.
        assertEquals("E_INVALID_ARGUMENT", launchError("nickname", "Ana", "host", "127.0.0.1", "port", 7777,
                "password", "a\0b", "validateFiles", false));
        // Game files are missing here; the message names the first and last expected files.
        Promise missing = host.call(p -> module.launchGame(map("nickname", "Ana_Lima", "host", "127.0.0.1",
                "port", 7777, "validateFiles", true), p));
        assertEquals("E_GAME_FILES_MISSING", missing.code());
        assertTrue(missing.message().contains("texdb/gta3.img") && missing.message().contains("texdb/txd/txd.etc2.toc"));
        // The nickname is written to the ini before the file check fails, and no activity is
        // started.
        assertTrue(iniText().contains("name = Ana_Lima"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The result of this launch is never read; it leaves the module mid-launch, so the next
        // launch is refused.
        module.launchGame(map("nickname", "Ana", "host", "127.0.0.1", "port", 7777, "validateFiles", false), new Promise());
        assertEquals("E_LAUNCH_IN_PROGRESS", launchError("nickname", "Ana", "host", "127.0.0.1", "port", 7777,
                "validateFiles", false));
    }

    @Test
    public void settingsRules() throws Exception {
        // A legacy ini keeps name under [gui]. getNickname reads it, and saving empty settings
        // moves it into [client] and drops the [gui] section, as the exact text shows.
        writeIni("[client]\nhost = h\n\n[gui]\nname = Legacy\n");
        assertEquals("Legacy", host.call(module::getNickname).value());
        ok(host.call(p -> module.setLauncherSettings(map(), p)));
        assertEquals("[client]\nhost = h\nname = Legacy\n\n", iniText());

        // Rejected for 25 characters, a fractional fpsLimit, an unknown client version and a
        // string for voice.
        assertEquals("E_INVALID_ARGUMENT", host.call(p -> module.setNickname("x".repeat(25), p)).code());
        assertEquals("E_INVALID_ARGUMENT", host.call(p -> module.setLauncherSettings(map("fpsLimit", 3.5), p)).code());
        assertEquals("E_INVALID_ARGUMENT", host.call(p -> module.setLauncherSettings(map("clientVersion", "9.9"), p)).code());
        assertEquals("E_INVALID_ARGUMENT", host.call(p -> module.setLauncherSettings(map("voice", "yes"), p)).code());
        // Surrounding spaces are trimmed, and brackets, digits and underscore are allowed;
        // Cyrillic letters are not.
        assertEquals(true, host.call(p -> module.validateNickname(" Ana[X]_1 ", p)).value());
        assertEquals(false, host.call(p -> module.validateNickname("Ана", p)).value());

        // With no ini, getNickname falls back to "Player".
        ini.delete();
        assertEquals("Player", host.call(module::getNickname).value());
    }
}
