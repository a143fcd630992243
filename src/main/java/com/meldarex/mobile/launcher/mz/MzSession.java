package com.meldarex.mobile.launcher.mz;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.meldarex.mobile.launcher.ClientConfig;
import com.meldarex.mobile.launcher.pack.IniFix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The launcher's login session, one per process: the API token and the account's coin balance.
 * Kept in SharedPreferences, so the game activity sees what the launcher saved.
 */
public final class MzSession {

    private static final String PREFS = "mz_session";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_GC = "gc";
    private static final String KEY_DEVICE = "device_id";
    private static final String KEY_LOGIN = "login";
    private static final String KEY_SERVER_ID = "server_id";
    private static final String KEY_SERVER_NAME = "server_name";
    private static final String KEY_CHARACTER = "character";
    private static final String KEY_SPAWN = "spawn_kind";
    private static final String KEY_TICKET = "ticket";
    /** The spawn the server picks when the player chose none. */
    static final String SPAWN_DEFAULT = "default";

    private static final MzSession INSTANCE = new MzSession();

    /** Application context; null until the first attach. */
    private Context app;
    private volatile String token = "";
    private volatile int gc;
    private volatile String login = "";
    private volatile int serverId;
    private volatile String serverName = "";
    /** The chosen character as the server sent it; an empty object when none is chosen. */
    private volatile JSONObject character = new JSONObject();
    private volatile String spawnKind = SPAWN_DEFAULT;
    private volatile String ticket = "";

    private MzSession() {}

    public static MzSession get() {
        return INSTANCE;
    }

    /**
     * Binds the session to the application and loads the saved state. Only the first call loads:
     * later calls (every launcher screen and the game activity make one) keep what is in memory.
     */
    public synchronized void attach(Context c) {
        if (app != null || c == null) return;
        app = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        SharedPreferences p = prefs();
        token = p.getString(KEY_TOKEN, "");
        gc = p.getInt(KEY_GC, 0);
        login = p.getString(KEY_LOGIN, "");
        serverId = p.getInt(KEY_SERVER_ID, 0);
        serverName = p.getString(KEY_SERVER_NAME, "");
        try {
            character = new JSONObject(p.getString(KEY_CHARACTER, "{}"));
        } catch (Exception e) {
            character = new JSONObject();
        }
        spawnKind = p.getString(KEY_SPAWN, SPAWN_DEFAULT);
        ticket = p.getString(KEY_TICKET, "");
    }

    public boolean isLogged() {
        return !token.isEmpty();
    }

    /** Bearer token of the API; "" when not logged in. */
    public String token() {
        return token;
    }

    /** This install's id for the guest sign-in: made once, then kept. */
    public synchronized String deviceId(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = p.getString(KEY_DEVICE, "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            p.edit().putString(KEY_DEVICE, id).apply();
        }
        return id;
    }

    /** The sign-in reply: token, and the login and balance when it has them. A new account starts with no character. */
    public void saveAuth(JSONObject data) {
        token = data.optString("token", "");
        login = data.optString("login", "");
        if (data.has("gc")) gc = data.optInt("gc");
        character = new JSONObject();
        ticket = "";
        save();
    }

    /** Signs out: the token, login, character and ticket are dropped. */
    public void logout() {
        token = "";
        login = "";
        character = new JSONObject();
        ticket = "";
        save();
    }

    public String login() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
        save();
    }

    public int serverId() {
        return serverId;
    }

    public String serverName() {
        return serverName;
    }

    public void setServer(int id, String name) {
        serverId = id;
        serverName = name;
        save();
    }

    /** The chosen character's id; 0 when none is chosen. */
    public int characterId() {
        return character.optInt("id", 0);
    }

    public String characterName() {
        return character.optString("name", "");
    }

    public long characterCash() {
        return character.optLong("cash", 0);
    }

    public long characterBank() {
        return character.optLong("bank", 0);
    }

    public void setCharacter(JSONObject c) {
        character = c != null ? c : new JSONObject();
        save();
    }

    public void clearCharacter() {
        setCharacter(null);
    }

    /** Account fields of the characters reply: the coin balance and the login. */
    public void readAccountFlags(JSONObject reply) {
        if (reply.has("gc")) gc = reply.optInt("gc");
        if (reply.has("login")) login = reply.optString("login");
        save();
    }

    public int gc() {
        return gc;
    }

    public String spawnKind() {
        return spawnKind;
    }

    public void setSpawnKind(String kind) {
        spawnKind = kind;
        save();
    }

    public void setTicket(String ticket) {
        this.ticket = ticket != null ? ticket : "";
        save();
    }

    /**
     * Writes SAMP/settings.ini for the game: [client] name (the character), host and port of the
     * chosen server, and the ticket that admits the character. False when the file can't be written.
     */
    public boolean writeSettings(Context c) {
        File dir = c.getExternalFilesDir(null);
        if (dir == null) return false;
        File ini = new File(dir, "SAMP/settings.ini");
        ClientConfig.Server[] servers = ClientConfig.SERVERS;
        ClientConfig.Server srv = servers[serverId >= 1 && serverId <= servers.length ? serverId - 1 : 0];
        try {
            String text = ini.isFile() ? new String(Files.readAllBytes(ini.toPath()), "windows-1251") : "";
            text = IniFix.enforce(text, "client", "name", characterName());
            text = IniFix.enforce(text, "client", "host", srv.host);
            text = IniFix.enforce(text, "client", "port", String.valueOf(srv.port));
            text = IniFix.enforce(text, "client", "ticket", ticket);
            File parent = ini.getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs()) return false;
            try (FileOutputStream out = new FileOutputStream(ini)) {
                out.write(text.getBytes("windows-1251"));
            }
            return true;
        } catch (IOException e) {
            Log.e("MzSession", "settings.ini не записан: " + e);
            return false;
        }
    }

    /** Account coin balance, as the server last reported it; saved at once. */
    public void setGc(int gc) {
        this.gc = gc;
        SharedPreferences p = prefs();
        if (p != null) p.edit().putInt(KEY_GC, gc).apply();
    }

    private void save() {
        SharedPreferences p = prefs();
        if (p == null) return;
        p.edit().putString(KEY_TOKEN, token).putInt(KEY_GC, gc).putString(KEY_LOGIN, login)
                .putInt(KEY_SERVER_ID, serverId).putString(KEY_SERVER_NAME, serverName)
                .putString(KEY_CHARACTER, character.toString()).putString(KEY_SPAWN, spawnKind)
                .putString(KEY_TICKET, ticket).apply();
    }

    private SharedPreferences prefs() {
        return app == null ? null : app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
