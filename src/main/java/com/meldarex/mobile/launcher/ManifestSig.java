package com.meldarex.mobile.launcher;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Загрузка подписанных JSON-манифестов (update.json, cache.json). Рядом с манифестом лежит
 * {@code <url>.sig}: подпись ECDSA (SHA-256, DER в base64) ровно тех байт, что пришли в
 * манифесте. Ключ проверки - {@link ClientConfig#MANIFEST_PUBKEY}; без верной подписи
 * манифест не используется.
 */
final class ManifestSig {

    private static final String TAG = "CRMP-Sig";
    private static final int TIMEOUT = 15000;
    /** Манифесты - небольшие JSON; больший ответ считается ошибкой. */
    private static final int MAX_BODY = 4 * 1024 * 1024;
    private static final int MAX_SIG = 4096;

    /** json - проверенный манифест, иначе null и причина в error. */
    static final class Result {
        final JSONObject json;
        final String error;

        private Result(JSONObject json, String error) {
            this.json = json;
            this.error = error;
        }
    }

    private ManifestSig() { }

    static Result fetch(Context ctx, String url) {
        byte[] body;
        byte[] sig;
        try {
            body = get(url, MAX_BODY);
            sig = get(url + ".sig", MAX_SIG);
        } catch (IOException e) {
            Log.w(TAG, url + ": " + e);
            return new Result(null, "сеть: " + e.getMessage());
        }
        try {
            if (!verify(body, Base64.decode(new String(sig, StandardCharsets.US_ASCII).trim(), Base64.DEFAULT))) {
                Log.w(TAG, url + ": подпись не сходится");
                return new Result(null, "подпись манифеста не сходится");
            }
            return new Result(new JSONObject(new String(body, StandardCharsets.UTF_8)), "");
        } catch (Exception e) {
            Log.w(TAG, url + ": " + e);
            return new Result(null, "манифест не принят: " + e.getMessage());
        }
    }

    /**
     * Digest of a part's file list: SHA-256 (hex) over the lines {@code path \t sha256 \n}, in
     * path order. It is compared with the part's sha256 in the signed cache.json, so a list is
     * taken only as the signed manifest names it.
     */
    static String listDigest(List<String[]> rows) {
        List<String[]> sorted = new ArrayList<>(rows);
        Collections.sort(sorted, (a, b) -> a[0].compareTo(b[0]));
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (String[] r : sorted) {
                md.update((r[0] + "\t" + r[1].toLowerCase(Locale.ROOT) + "\n").getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder hex = new StringBuilder();
            for (byte x : md.digest()) hex.append(String.format(Locale.ROOT, "%02x", x));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean verify(byte[] body, byte[] sig) throws Exception {
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.decode(ClientConfig.MANIFEST_PUBKEY, Base64.DEFAULT)));
        Signature check = Signature.getInstance("SHA256withECDSA");
        check.initVerify(key);
        check.update(body);
        return check.verify(sig);
    }

    private static byte[] get(String url, int limit) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " " + url);
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    if (out.size() > limit) throw new IOException("ответ больше " + limit + " байт");
                }
                return out.toByteArray();
            }
        } finally {
            conn.disconnect();
        }
    }
}
