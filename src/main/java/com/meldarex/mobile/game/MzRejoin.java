/*
 * Requests a spawn ticket for the launcher session's character and hands the result to native
 * code. attach binds the session and registers the native side. request queues fetch on a
 * single-thread executor, so requests run one at a time and off the caller's thread. fetch builds
 * the JSON POST and reads the body through read. Each path ends in a deliver call, which passes
 * the ticket, or a shortened error with a terminal flag, to nativeResult.
 */
package com.meldarex.mobile.game;

import android.content.Context;
import android.util.Log;

import com.meldarex.mobile.launcher.mz.MzApi;
import com.meldarex.mobile.launcher.mz.MzSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Повторный вход: запрашивает билет (POST /api/character/spawn) и
 * отдаёт его нативному коду.
 */
public final class MzRejoin {

    private static final String TAG = "MzRejoin";
    /**
     * A single worker thread makes overlapping requests queue up instead of reaching the server in
     * parallel.
     */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor();

    private MzRejoin() {
    }

    public static void attach(Context ctx) {
        MzSession.get().attach(ctx);
        try {
            // A missing native library is only logged, so attach still finishes with the session
            // bound.
            nativeInit();
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "натив повторного входа не найден: " + e.getMessage());
        }
    }


    static void request() {
        POOL.execute(MzRejoin::fetch);
    }

    private static void fetch() {
        MzSession s = MzSession.get();
        String token = s.token();
        int characterId = s.characterId();
        // Without a token or a positive character id there is nothing to send, and this case is
        // flagged terminal, unlike network failures.
        if (token.isEmpty() || characterId <= 0) {
            deliver(null, "Сессия лаунчера закончилась.", true);
            return;
        }

        HttpURLConnection c = null;
        try {
            JSONObject body = new JSONObject();
            body.put("character_id", characterId);
            body.put("spawn_kind", s.spawnKind());

            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            c = (HttpURLConnection) new URL(MzApi.baseUrl() + "/character/spawn").openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(8000);
            c.setReadTimeout(12000);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("Authorization", "Bearer " + token);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setDoOutput(true);
            // Fixed-length streaming sends the exact UTF-8 byte count as Content-Length instead of
            // buffering or chunking the body.
            c.setFixedLengthStreamingMode(payload.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(payload);
            }

            int status = c.getResponseCode();
            // Error statuses carry their body on the error stream, and getInputStream throws for
            // them.
            String text = read(status >= 400 ? c.getErrorStream() : c.getInputStream());
            JSONObject json;
            try {
                json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                // A malformed body on a success status is rethrown and ends in the outer catch as
                // the generic connection error. On an error status the parse failure is ignored,
                // so the status-based message is still used.
                if (status < 400) {
                    throw e;
                }
                json = new JSONObject();
            }

            if (status >= 400) {
                String error = json.optString("message", "Ошибка сервера (" + status + ")");
                // 401, 403 и 404 — окончательный отказ
                boolean terminal = status == 401 || status == 403 || status == 404;
                // Only 401, 403 and 404 are terminal. For example, a 500 reports the server's
                // message, or the status fallback, with terminal false.
                deliver(null, error, terminal);
                return;
            }
            // A success body without a ticket field delivers an empty string and no error.
            deliver(json.optString("ticket", ""), null, false);
        } catch (Exception e) {
            // Any I/O, JSON or other exception is reported as non-terminal. This includes the 8 s
            // connect and 12 s read timeouts.
            deliver(null, "Нет связи с сервером.", false);
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    private static void deliver(String ticket, String error, boolean terminal) {
        // The error is cut to 100 UTF-16 chars before encoding. The ticket is sent as ASCII bytes
        // and the error as UTF-8, and whichever is absent is passed as null.
        if (error != null && error.length() > 100) {
            error = error.substring(0, 100);
        }
        Log.i(TAG, (ticket == null || ticket.isEmpty()) ? "нет билета: " + error : "билет получен");
        try {
            nativeResult(
                    ticket == null ? null : ticket.getBytes(StandardCharsets.US_ASCII),
                    error == null ? null : error.getBytes(StandardCharsets.UTF_8),
                    terminal);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "натив не принял ответ: " + e.getMessage());
        }
    }

    /** Читает тело ответа, останавливаясь после ~64 КБ. */
    private static String read(InputStream in) throws IOException {
        // getErrorStream can return null, and that case yields an empty body.
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            // The check runs after each 4 KB chunk, so the result can reach 65536 + 4096 bytes
            // before the loop stops.
            if (out.size() > 64 * 1024) {
                break;
            }
        }
        in.close();
        return out.toString("UTF-8");
    }

    private static native void nativeInit();

    private static native void nativeResult(byte[] ticket, byte[] error, boolean terminal);
}
