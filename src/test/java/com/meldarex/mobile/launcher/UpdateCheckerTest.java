/*
 * Tests the signed update manifest check and the update dialog flow against a com.sun HttpServer
 * on 127.0.0.1. The server answers from the served map by exact path and records every requested
 * path in asked. The signature tests call ManifestSig.fetch directly. The update tests build the
 * manifest JSON with manifest(), pass it through offer() to UpdateChecker's private ask, and then
 * drive the dialogs with update() and errorShown(). idleUntil waits out background downloads by
 * running the main looper between short sleeps.
 */
package com.meldarex.mobile.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.meldarex.mobile.TestStorage;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The update check. update.json is taken only with a signature made by the key behind
 * ClientConfig.MANIFEST_PUBKEY, which no test has: the signature tests show that nothing else
 * passes, and the update tests begin behind the check, handing UpdateChecker the manifest as the
 * check hands it on. Files come from a small HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both collections are concurrent because the handler runs on the server's threads while the
     * test reads them on its own thread.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private final List<String> asked = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Before
    public void startFileServer() throws Exception {
        TestStorage.gameFolder();
        // Port 0 asks for any free port; url() reads the real port back from the running server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A path not in the map gets 404 with length -1, which sends no body. A mapped path
            // gets 200 with its exact length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopFileServer() {
        // stop(0) closes the server at once without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Tries at most 300 turns of 20 ms, about six seconds, then asserts the condition so a
        // timeout fails the test.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Writes two lowercase hex digits per byte, which gives 64 characters for SHA-256.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    // -- the signature check ----------------------------------------------------

    @Test
    public void aManifestSignedWithAnyOtherKeyIsRefused() throws Exception {
        byte[] body = "{\"versionCode\":999,\"url\":\"http://127.0.0.1/evil.apk\"}".getBytes(StandardCharsets.UTF_8);
        // Makes a fresh P-256 key. The signature is a well-formed SHA256withECDSA over the exact
        // body bytes but comes from a key other than the configured one, so fetch must refuse it.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair other = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(other.getPrivate());
        signer.update(body);
        served.put("/update.json", body);
        // The .sig file holds the signature as base64 without line breaks.
        served.put("/update.json.sig", Base64.encode(signer.sign(), Base64.NO_WRAP));

        ManifestSig.Result result = ManifestSig.fetch(app, url("/update.json"));
        assertNull(result.json);
        assertEquals("подпись манифеста не сходится", result.error);
        // asked shows exactly two requests: the manifest first, then its signature.
        assertEquals(List.of("/update.json", "/update.json.sig"), asked);
    }

    @Test
    public void anUnsignedOrGarbledManifestIsRefused() throws Exception {
        // With no .sig in the map, the signature request gets 404. It is reported as a network
        // error, not as a mismatch.
        served.put("/update.json", "{\"versionCode\":999}".getBytes(StandardCharsets.UTF_8));
        ManifestSig.Result unsigned = ManifestSig.fetch(app, url("/update.json"));
        assertNull(unsigned.json);
        assertTrue(unsigned.error, unsigned.error.startsWith("сеть: HTTP 404"));

        // Now a .sig exists, but its content is not a valid signature for the body. It gets the
        // same mismatch message as a wrong key.
        served.put("/update.json.sig", "bm90IGEgc2lnbmF0dXJl".getBytes(StandardCharsets.US_ASCII));
        ManifestSig.Result garbled = ManifestSig.fetch(app, url("/update.json"));
        assertNull(garbled.json);
        assertEquals("подпись манифеста не сходится", garbled.error);

        // A manifest path the server does not map fails at the network stage.
        ManifestSig.Result offline = ManifestSig.fetch(app, url("/gone.json"));
        assertNull(offline.json);
        assertTrue(offline.error.startsWith("сеть: "));
    }

    // -- behind the check: the dialog, the download and the install -------------

    private Activity activity;
    /**
     * A one-element array lets the skip lambda set a flag that the test reads afterwards.
     */
    private final boolean[] skipped = new boolean[1];

    /** Hands UpdateChecker the verified manifest, as checkFirst does once ManifestSig took it. */
    private AlertDialog offer(JSONObject info) throws Exception {
        // A bare Activity is enough as the host. ask is private, so reflection calls it with the
        // manifest and the skip callback.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UpdateChecker checker = new UpdateChecker(activity);
        Method ask = UpdateChecker.class.getDeclaredMethod("ask", JSONObject.class, Runnable.class);
        ask.setAccessible(true);
        ask.invoke(checker, info, (Runnable) () -> skipped[0] = true);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private JSONObject manifest(byte[] apk, String sha) throws Exception {
        // Serves the APK bytes at /app.apk and builds a manifest that points to it. sha is passed
        // through as given, so tests can supply wrong or empty values.
        served.put("/app.apk", apk);
        return new JSONObject().put("versionCode", 358).put("versionName", "1.0.242")
                .put("size", apk.length).put("notes", "Новые машины").put("url", url("/app.apk")).put("sha256", sha);
    }

    /** Taps "Обновить" and waits for the progress dialog to close. */
    private void update(AlertDialog offer) throws InterruptedException {
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // update can run several times in one test. reduce keeps the last ProgressDialog shown,
        // which belongs to the current download.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        Dialog progress = shown.stream().filter(d -> d instanceof ProgressDialog).reduce((a, b) -> b).get();
        idleUntil(() -> !progress.isShowing());
    }

    private String errorShown() {
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Each download or check failure is expected in a dialog with this title; the message is
        // returned for the caller to compare.
        assertEquals("Не получилось", shadowOf(error).getTitle().toString());
        return shadowOf(error).getMessage().toString();
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        // 3 MiB plus 5 bytes is 3,145,733 bytes, which the offer shows as 3 МБ in whole megabytes.
        // The 10-byte APK later shows as 0 МБ.
        byte[] apk = new byte[3 * 1024 * 1024 + 5];
        apk[0] = 'P';
        // The uppercase hex digest still matches, so the checksum comparison ignores letter case.
        AlertDialog offer = offer(manifest(apk, sha256(apk).toUpperCase()));
        assertEquals("Обновление", shadowOf(offer).getTitle().toString());
        assertEquals("Доступна версия 1.0.242  ·  3 МБ\n\nНовые машины", shadowOf(offer).getMessage().toString());

        update(offer);
        // The whole APK is saved as update.apk in the external cache before any install intent is
        // sent.
        File saved = new File(activity.getExternalCacheDir(), "update.apk");
        assertEquals(apk.length, saved.length());
        // The install intent views the file through the app's FileProvider authority with read
        // permission granted, and the skip callback is not run.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.meldarex.mobile.provider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertFalse(skipped[0]);
    }

    @Test
    public void laterOrCancelGoesOnWithoutDownloading() throws Exception {
        AlertDialog offer = offer(manifest(new byte[10], "00"));
        assertEquals("Доступна версия 1.0.242  ·  0 МБ\n\nНовые машины", shadowOf(offer).getMessage().toString());
        // Both the negative button and cancelling the dialog run the skip callback. asked staying
        // empty shows that neither starts a download.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(skipped[0]);

        skipped[0] = false;
        offer(manifest(new byte[10], "00")).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(skipped[0]);
        assertTrue(asked.isEmpty());
    }

    @Test
    public void anApkWithoutAMatchingChecksumIsNeverInstalled() throws Exception {
        // An empty sha256 is refused before any request is made, so asked stays empty.
        update(offer(manifest(new byte[100], "")));
        assertEquals("Не удалось проверить обновление: нет контрольной суммы.", errorShown());
        assertTrue(asked.isEmpty());

        byte[] apk = "not what was signed".getBytes(StandardCharsets.UTF_8);
        // Bytes that do not hash to the given sha256 are reported as corrupted, and the saved file
        // is deleted.
        update(offer(manifest(apk, sha256("what was signed".getBytes(StandardCharsets.UTF_8)))));
        assertEquals("Файл скачался поврежденным. Попробуйте еще раз.", errorShown());
        assertFalse(new File(activity.getExternalCacheDir(), "update.apk").exists());

        // A URL the server does not map yields its HTTP code in the message, and no install intent
        // is started.
        JSONObject missing = manifest(apk, sha256(apk)).put("url", url("/missing.apk"));
        update(offer(missing));
        assertEquals("Сервер ответил 404", errorShown());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
