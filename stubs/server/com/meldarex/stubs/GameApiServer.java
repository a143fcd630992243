/*
 * Plain stand-in for the game's web API server, which is not part of this repository. It answers
 * the endpoints that MzExtraApi calls (Telegram subscription, mini-game top and score, promo
 * codes) on 127.0.0.1 on a free port, with replies computed from each request and from state kept
 * in memory. The account is the request's Bearer token ("guest" without one). The player's side
 * of Telegram (starting the bot, joining the channel) and the promo codes on offer are set by the
 * caller. Errors come as an HTTP status >= 400 with {"message": ...}, as MzApi reads them.
 *
 * Game files (the launcher's repair and game files worker, through AppEndpoints): the remote
 * client config, files.json, samp.json and the files themselves, computed from a folder the
 * caller hands over (see "Game files" below).
 * The React launcher's hosted server list (GET /api/servers.php) holds the servers the caller adds.
 * It also answers the launcher's account endpoints (guest sign-in by device, login, characters,
 * names, creation, spawn ticket, status, news) for the tokens it issued (others get 401), takes
 * crash reports (POST /crash) and serves the files put by the caller (cache.json, update.json,
 * images); "<file>.sig" is signed with a key of its own, which is not the client's key.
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
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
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
    private final Map<String, String> tokens = new HashMap<>();      // device -> token
    private final Map<String, String> logins = new HashMap<>();      // token -> login
    private final Map<String, List<JSONObject>> chars = new HashMap<>(); // token -> characters
    private final Set<String> names = new HashSet<>();
    private final Map<String, String> tickets = new HashMap<>();     // ticket -> "token/id/kind"
    private final JSONArray news = new JSONArray();
    private final JSONArray hosted = new JSONArray();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<String> crashes = new ArrayList<>();
    private String maintenanceText;
    private int nextId = 1;
    private final KeyPair ownKey;

    public GameApiServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/api/", this::handle);
        http.createContext("/gta/", this::gameFiles);
        http.createContext("/gamecache/", this::gameFiles);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.createContext("/", this::serveFile);
        try {
            ownKey = KeyPairGenerator.getInstance("EC").generateKeyPair();
        } catch (Exception e) {
            throw new IOException(e);
        }
        http.start();
    }

    /** Root of the served files ("/cache.json", "/crash"...). */
    public String rootUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Serves body at path (e.g. "/cache.json"); its ".sig" is signed with the server's own key. */
    public synchronized void putFile(String path, byte[] body) {
        files.put(path, body);
    }

    public synchronized void addNews(String title, String body, long at, String image, String link) {
        news.put(obj("title", title, "body", body, "at", at, "image", image, "link", link));
    }

    /** Lists a server in the React launcher's hosted list (GET /api/servers.php {"query":[...]}). */
    public synchronized void addHostedServer(int number, String name, String ip, int port, int online,
            int maxPlayers, boolean password) {
        hosted.put(obj("number", number, "name", name, "ip", ip, "port", port, "online", online,
                "maxplayers", maxPlayers, "password", password));
    }

    /** Announces maintenance with this text; null ends it. */
    public synchronized void setMaintenance(String text) {
        maintenanceText = text;
    }

    /** Bans the character: until epoch seconds, -1 for ever. */
    public synchronized void block(String token, String name, long until) throws JSONException {
        for (JSONObject c : chars.getOrDefault(token, new ArrayList<>())) {
            if (c.optString("name").equals(name)) c.put("blocked_until", until);
        }
    }

    /** The token issued to a device, null before its sign-in. */
    public synchronized String tokenOf(String device) {
        return tokens.get(device);
    }

    /** "token/characterId/spawnKind" the ticket was issued for, null when never issued. */
    public synchronized String ticketFor(String ticket) {
        return tickets.get(ticket);
    }

    /** Bodies of the crash reports posted. */
    public synchronized List<String> crashes() {
        return new ArrayList<>(crashes);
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
        release();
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
                    case "POST /auth/guest": reply = guest(body.optString("device_id")); break;
                    case "GET /status": reply = obj("online", tickets.size(), "maintenance", maintenanceText != null,
                            "maintenance_text", maintenanceText == null ? "" : maintenanceText); break;
                    case "GET /news": reply = obj("news", news); break;
                    case "GET /servers.php": reply = obj("query", hosted); break;
                    default: reply = account(route, known(account), body);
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

    private JSONObject guest(String device) throws Failure {
        if (device.isEmpty()) throw new Failure(400, "Нет идентификатора устройства");
        String token = tokens.computeIfAbsent(device, d -> "tok" + (tokens.size() + 1));
        String login = logins.getOrDefault(token, "");
        return obj("token", token, "login", login, "need_login", login.isEmpty(), "gc", gc(token));
    }

    private String known(String account) throws Failure {
        if (!tokens.containsValue(account)) throw new Failure(401, "Сессия истекла, войдите снова");
        return account;
    }

    private JSONObject account(String route, String token, JSONObject body) throws Failure, JSONException {
        List<JSONObject> mine = chars.computeIfAbsent(token, t -> new ArrayList<>());
        switch (route) {
            case "GET /login/generate": {
                JSONArray free = new JSONArray();
                for (int n = 100; free.length() < 3; n++) {
                    if (!logins.containsValue("player" + n)) free.put("player" + n);
                }
                return obj("logins", free);
            }
            case "POST /login": {
                String login = body.optString("login");
                if (!login.matches("[A-Za-z0-9_]{3,16}")) throw new Failure(400, "Неверный логин");
                if (logins.containsValue(login) && !login.equals(logins.get(token))) {
                    throw new Failure(409, "Логин занят");
                }
                logins.put(token, login);
                return obj("login", login);
            }
            case "GET /characters":
                return obj("characters", new JSONArray(mine), "slots", 3, "gc", gc(token),
                        "login", logins.getOrDefault(token, ""));
            case "POST /character/names": {
                String[] first = body.optInt("gender") == 1
                        ? new String[] {"Anna", "Maria", "Olga"} : new String[] {"Ivan", "Pavel", "Oleg"};
                JSONArray free = new JSONArray();
                for (int n = 0; free.length() < 3; n++) {
                    String name = first[n % 3] + "_" + (body.optInt("gender") == 1 ? "Smirnova" : "Smirnov") + (n < 3 ? "" : n);
                    if (!names.contains(name)) free.put(name);
                }
                return obj("names", free);
            }
            case "POST /character/create": {
                String name = body.optString("name");
                if (!name.matches("[A-Za-z][A-Za-z0-9_]{2,19}")) throw new Failure(400, "Неверный ник");
                if (names.contains(name)) throw new Failure(409, "Ник занят");
                int slot = 0;
                for (JSONObject c : mine) slot = Math.max(slot, c.getInt("slot") + 1);
                if (mine.size() >= 3) throw new Failure(409, "Все слоты заняты");
                names.add(name);
                JSONObject c = obj("id", nextId++, "name", name, "slot", slot, "gender", body.optInt("gender"),
                        "skin", body.optInt("skin"), "level", 1, "minutes", 0, "cash", 5000, "bank", 0);
                mine.add(c);
                return obj("character", c);
            }
            case "POST /character/spawn": {
                int id = body.optInt("character_id");
                for (JSONObject c : mine) {
                    if (c.getInt("id") != id) continue;
                    long until = c.optLong("blocked_until", 0);
                    if (until == -1 || until * 1000 > System.currentTimeMillis()) throw new Failure(403, "Персонаж заблокирован");
                    String ticket = "T" + Long.toHexString(Double.doubleToLongBits(Math.random()));
                    tickets.put(ticket, token + "/" + id + "/" + body.optString("spawn_kind"));
                    return obj("ticket", ticket);
                }
                throw new Failure(404, "Персонаж не найден");
            }
            default:
                throw new Failure(404, "Нет такого метода: " + route);
        }
    }

    private void serveFile(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String text = read(ex.getRequestBody());
        byte[] body;
        synchronized (this) {
            requests.add(ex.getRequestMethod() + " " + path);
            if ("POST".equals(ex.getRequestMethod()) && "/crash".equals(path)) {
                crashes.add(text);
                body = new byte[0];
            } else if (path.endsWith(".sig") && files.containsKey(path.substring(0, path.length() - 4))) {
                body = sign(files.get(path.substring(0, path.length() - 4)));
            } else {
                body = files.get(path);
            }
        }
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        ex.close();
    }

    private byte[] sign(byte[] body) throws IOException {
        try {
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initSign(ownKey.getPrivate());
            s.update(body);
            return Base64.getEncoder().encode(s.sign());
        } catch (Exception e) {
            throw new IOException(e);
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

    // ---------------- Game files (launcher repair and game files worker) ----------------
    // GET /gta/launcher/config.json  {"client_config":{"url_cache_files":<files.json>,"min_version_code":n}}
    // GET /gamecache/files.json      {"files":[{"path","size","sha256"}]} for every file in the folder
    // GET /gta/launcher/samp.json    the same for the folder's SAMP/ files (404 without SAMP/)
    // GET /gamecache/files/<path>, /gta/samp/<path>   the file's bytes (404 if absent)

    private volatile java.io.File served;
    private volatile long minVersionCode;
    private final Set<String> damaged = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final Map<String, Long> announced = new java.util.concurrent.ConcurrentHashMap<>();
    private volatile long stallAfter = -1;
    private volatile java.util.concurrent.CountDownLatch stall = new java.util.concurrent.CountDownLatch(1);

    /** The host root to hand to AppEndpoints.setBaseUrl. */
    public String hostUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Serves the files under folder; the client config asks for at least minVersionCode. */
    public void serveGameFiles(java.io.File folder, long minVersionCode) {
        this.served = folder;
        this.minVersionCode = minVersionCode;
    }

    /** The file's bytes go out with the first byte changed; the lists keep its true size and sha256. */
    public void damage(String path) {
        damaged.add(path);
    }

    /** files.json also lists path (size bytes, no sha256), though no file is served for it. */
    public void announce(String path, long size) {
        announced.put(path, size);
    }

    /** Each file reply stops after this many bytes and waits for release() (or close). */
    public void stallAfter(long bytes) {
        stall = new java.util.concurrent.CountDownLatch(1);
        stallAfter = bytes;
    }

    /** Ends every stalled reply (the connection closes short). */
    public void release() {
        stallAfter = -1;
        stall.countDown();
    }

    private void gameFiles(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        synchronized (this) {
            requests.add(ex.getRequestMethod() + " " + path);
        }
        java.io.File root = served;
        byte[] body = null;
        try {
            if (root == null) {
                body = null;
            } else if (path.equals("/gta/launcher/config.json")) {
                body = obj("client_config", obj("url_cache_files", hostUrl() + "/gamecache/files.json",
                        "min_version_code", minVersionCode)).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/gamecache/files.json")) {
                JSONArray files = listing(root, "");
                for (Map.Entry<String, Long> a : announced.entrySet()) {
                    files.put(obj("path", a.getKey(), "size", a.getValue()));
                }
                body = obj("files", files).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/gta/launcher/samp.json")) {
                if (new java.io.File(root, "SAMP").isDirectory()) {
                    body = obj("files", listing(new java.io.File(root, "SAMP"), "SAMP/"))
                            .toString().getBytes(StandardCharsets.UTF_8);
                }
            } else {
                String rel = path.startsWith("/gamecache/files/") ? path.substring(17)
                        : path.startsWith("/gta/samp/") ? path.substring(10) : null;
                java.io.File f = rel == null ? null : new java.io.File(root, rel);
                if (f != null && f.isFile() && f.getCanonicalPath().startsWith(root.getCanonicalPath() + "/")) {
                    body = java.nio.file.Files.readAllBytes(f.toPath());
                    if (damaged.contains(rel) && body.length > 0) body[0] ^= 0x5a;
                    sendFile(ex, body);
                    return;
                }
            }
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private void sendFile(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            long cut = stallAfter;
            if (cut < 0 || cut >= body.length) {
                os.write(body);
                return;
            }
            os.write(body, 0, (int) cut);
            os.flush();
            try {
                stall.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ex.close(); // short reply: the client sees an incomplete download
        }
    }

    private static JSONArray listing(java.io.File dir, String prefix)
            throws IOException, java.security.NoSuchAlgorithmException {
        JSONArray out = new JSONArray();
        java.io.File[] kids = dir.listFiles();
        if (kids == null) return out;
        java.util.Arrays.sort(kids);
        for (java.io.File k : kids) {
            if (k.isDirectory()) {
                JSONArray sub = listing(k, prefix + k.getName() + "/");
                for (int i = 0; i < sub.length(); i++) out.put(sub.opt(i));
            } else {
                byte[] data = java.nio.file.Files.readAllBytes(k.toPath());
                StringBuilder sha = new StringBuilder();
                for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(data)) {
                    sha.append(String.format("%02x", b));
                }
                out.put(obj("path", prefix + k.getName(), "size", data.length, "sha256", sha.toString()));
            }
        }
        return out;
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
