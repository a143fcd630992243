/*
 * Keeps a newest-first history of up to 50 notification items as a single JSON array string in a
 * private SharedPreferences file. add prepends the new item and copies older entries until the cap
 * is reached. list turns the stored array back into Items, and clear removes the key. Every
 * read-modify-write in this process is serialized on one static lock.
 */
package com.meldarex.mobile.launcher.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Historico das ultimas notificacoes do launcher.
 * Persistido em JSON no SharedPreferences; pensado para a "central de
 * notificacoes" do launcher.
 */
public final class NotificationStore {

    /**
     * A prefs file separate from the nick settings, holding only the KEY array.
     */
    private static final String PREFS = "mx_notifications";
    private static final String KEY = "items";
    /** Quantidade maxima salva (antigas caem fora). */
    private static final int MAX = 50;
    /**
     * Guards add's read-then-write, so two concurrent adds in this process cannot each start from
     * the same old array and lose an item.
     */
    private static final Object LOCK = new Object();

    private NotificationStore() {
    }

    /**
     * Immutable entry. Null fields become "" and a null type becomes "news".
     */
    public static final class Item {
        public final String title;
        public final String body;
        /** news/update/event ("news" se nao informado). */
        public final String type;
        /** Link externo do post (vazio se nao houver). */
        public final String url;
        /** Momento da notificacao (epoch ms). */
        public final long time;

        public Item(String title, String body, String type, String url, long time) {
            this.title = title == null ? "" : title;
            this.body = body == null ? "" : body;
            this.type = type == null ? "news" : type;
            this.url = url == null ? "" : url;
            this.time = time;
        }
    }

    /**
     * With 50 items stored, the result is the new item plus the 49 newest old ones, and the oldest
     * is dropped. A JSONException stops the copy, but whatever was built is still saved. apply()
     * makes the result visible to list at once.
     */
    public static void add(Context context, Item item) {
        synchronized (LOCK) {
            Context app = context.getApplicationContext();
            SharedPreferences prefs =
                    app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONArray old = read(prefs);
            JSONArray fresh = new JSONArray();
            try {
                fresh.put(toJson(item));
                for (int i = 0; i < old.length() && fresh.length() < MAX; i++)
                    fresh.put(old.get(i));
            } catch (JSONException ignored) {
            }
            prefs.edit().putString(KEY, fresh.toString()).apply();
        }
    }

    /** Lista do mais novo para o mais antigo. */
    public static List<Item> list(Context context) {
        // Non-object entries are skipped. Missing keys come back as "" or 0, and a missing type
        // stays "" because only null turns into "news".
        synchronized (LOCK) {
            JSONArray array = read(context.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE));
            List<Item> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null)
                    items.add(new Item(o.optString("t"), o.optString("b"),
                            o.optString("y"), o.optString("u"), o.optLong("w")));
            }
            return items;
        }
    }

    public static void clear(Context context) {
        synchronized (LOCK) {
            context.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().remove(KEY).apply();
        }
    }

    /**
     * Unreadable stored text is treated as empty, so the next add overwrites it with a fresh
     * array.
     */
    private static JSONArray read(SharedPreferences prefs) {
        try {
            return new JSONArray(prefs.getString(KEY, "[]"));
        } catch (JSONException ex) {
            return new JSONArray();
        }
    }

    /**
     * These one-letter keys must match the ones list reads back.
     */
    private static JSONObject toJson(Item item) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("t", item.title);
        o.put("b", item.body);
        o.put("y", item.type);
        o.put("u", item.url);
        o.put("w", item.time);
        return o;
    }
}
