/*
 * Plain stand-in for the game's web API server, which is not part of this repository. It answers
 * the endpoints that MzExtraApi calls (Telegram subscription, mini-game top and score, promo
 * codes) on 127.0.0.1 on a free port, with replies computed from each request and from state kept
 * in memory. The account is the request's Bearer token ("guest" without one). The player's side
 * of Telegram (starting the bot, joining the channel) and the promo codes on offer are set by the
 * caller. Errors come as an HTTP status >= 400 with {"message": ...}, as MzApi reads them.
 */
package com.meldarex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GameApiServer implements AutoCloseable {
    public static final String CHANNEL_URL = "https://t.me/meldarex_channel";
    public static final String BOT_URL = "https://t.me/meldarex_bot";
    public static final int TELEGRAM_BONUS = 50;

    private final HttpServer http;
    private final Map<String, Integer> gc = new HashMap<>();
    private final Map<String, Integer> promos = new HashMap<>();
    private final Set<String> usedPromos = new HashSet<>();
    private final Set<String> botStarted = new HashSet<>();
    private final Set<String> inChannel = new HashSet<>();
    private final Set<String> rewarded = new HashSet<>();
    private final Map<String, Integer> best = new HashMap<>();
    private final List<String> requests = new ArrayList<>();

    public GameApiServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/api/", this::handle);
        http.start();
    }

    /** The API root to hand to MzApi.setBaseUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api";
    }

    /** Offers a promo code worth mg coins; each account may apply it once. */
    public synchronized void addPromo(String code, int mg) {
        promos.put(code.toUpperCase(Locale.ROOT), mg);
    }

    /** The account pressed Start in the bot, which links it to its Telegram user. */
    public synchronized void startBot(String account) {
        botStarted.add(account);
    }

    /** The account's Telegram user joined the channel. */
    public synchronized void joinChannel(String account) {
        inChannel.add(account);
    }

    public synchronized int gc(String account) {
        return gc.getOrDefault(account, 0);
    }

    /** "METHOD /path body" of each request served, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath().substring("/api".length());
            String text = read(ex.getRequestBody());
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String account = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "guest";
            synchronized (this) {
                requests.add(method + " " + path + (text.isEmpty() ? "" : " " + text));
                JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                String route = method + " " + path;
                switch (route) {
                    case "GET /subscription": reply = subscription(account); break;
                    case "POST /subscription/check": reply = check(account, body.optString("kind")); break;
                    case "GET /minigame/top": reply = top(account); break;
                    case "POST /minigame/score": reply = score(account, body); break;
                    case "POST /promo/apply": reply = promo(account, body.optString("code")); break;
                    default: throw new Failure(404, "Нет такого метода: " + route);
                }
            }
        } catch (Failure f) {
            status = f.status;
            reply = obj("message", f.getMessage());
        } catch (JSONException e) {
            status = 400;
            reply = obj("message", "Неверный запрос");
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject subscription(String account) {
        JSONObject tg = obj("kind", "telegram", "url", CHANNEL_URL, "bonus", TELEGRAM_BONUS,
                "done", rewarded.contains(account));
        return obj("items", new JSONArray().put(tg));
    }

    private JSONObject check(String account, String kind) throws Failure {
        if (!"telegram".equals(kind)) throw new Failure(400, "Неизвестная подписка: " + kind);
        if (rewarded.contains(account)) {
            return obj("state", "done", "message", "Награда уже получена", "gc", gc(account));
        }
        if (!botStarted.contains(account)) {
            return obj("state", "need_link", "link", BOT_URL + "?start=" + account);
        }
        if (!inChannel.contains(account)) {
            return obj("state", "not_subscribed", "message", "Подписка на канал не найдена");
        }
        rewarded.add(account);
        gc.put(account, gc(account) + TELEGRAM_BONUS);
        return obj("state", "done", "message", "+" + TELEGRAM_BONUS + " MG за подписку", "gc", gc(account));
    }

    private JSONObject promo(String account, String code) throws Failure {
        String key = code.trim().toUpperCase(Locale.ROOT);
        Integer mg = promos.get(key);
        if (mg == null) throw new Failure(404, "Промокод не найден");
        if (!usedPromos.add(account + "\n" + key)) throw new Failure(409, "Промокод уже активирован");
        gc.put(account, gc(account) + mg);
        return obj("message", "Промокод " + key + ": +" + mg + " MG", "gc", gc(account));
    }

    private JSONObject score(String account, JSONObject body) throws Failure {
        if (!body.has("score") || body.optInt("score") < 0 || body.optLong("time_ms") <= 0) {
            throw new Failure(400, "Неверный результат");
        }
        best.merge(account, body.optInt("score"), Math::max);
        return obj("place", placeOf(account), "best", best.get(account));
    }

    private JSONObject top(String account) {
        List<Map.Entry<String, Integer>> rows = new ArrayList<>(best.entrySet());
        rows.sort((a, b) -> b.getValue() - a.getValue());
        JSONArray top = new JSONArray();
        for (int i = 0; i < rows.size() && i < 10; i++) {
            top.put(obj("place", i + 1, "name", rows.get(i).getKey(), "score", rows.get(i).getValue()));
        }
        return obj("top", top, "best", best.getOrDefault(account, 0));
    }

    private int placeOf(String account) {
        int mine = best.get(account), place = 1;
        for (int v : best.values()) if (v > mine) place++;
        return place;
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
