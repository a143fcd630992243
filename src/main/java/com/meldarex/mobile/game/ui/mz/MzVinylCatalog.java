/*
 * Loads the vinyl manifest once into static lists of categories and entries, then answers lookups
 * by category, id, name and price from them, and decodes thumbnails on demand with a per-id cache.
 * Until load has run, lookups return empty lists, null, zero counts or fallback labels. load and
 * thumb synchronize on the class; the other lookups read the lists without locking. A failed load
 * leaves an empty, non-null list, so later load calls return false without retrying.
 */
package com.meldarex.mobile.game.ui.mz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Каталог винилов: манифест assets/vinyls/vinyls.json и миниатюры vinyls/vNN.png.
 * Миниатюры декодируются лениво и кэшируются.
 *
 * flags: 1 — F_TEXT, 2 — F_TINT.
 */
final class MzVinylCatalog
{
    static final int F_TEXT = 1, F_TINT = 2;

    static final class Vinyl
    {
        int id, cat, flags, tint;
        long price;
        String name;
    }

    private static List<Vinyl> all;
    private static List<String> cats;
    /**
     * Holds a decoded bitmap or null for each id already tried; entries are never removed.
     */
    private static final Map<Integer, Bitmap> thumbs = new HashMap<>();

    private MzVinylCatalog() {}

    static synchronized boolean load(Context ctx)
    {
        // A non-null list means a load was already attempted; its result is reused, including an
        // empty or failed one.
        if (all != null) return !all.isEmpty();
        all = new ArrayList<>();
        cats = new ArrayList<>();
        try (InputStream in = ctx.getAssets().open("vinyls/vinyls.json")) {
            // читаем целиком, расширяя буфер по мере заполнения
            byte[] buf = new byte[in.available() > 0 ? in.available() : 64 * 1024];
            int off = 0, n;
            while ((n = in.read(buf, off, buf.length - off)) > 0) {
                off += n;
                // Doubling when full is needed: otherwise the next read would ask for zero bytes,
                // return 0 and end the loop before the end of the stream.
                if (off == buf.length) buf = Arrays.copyOf(buf, buf.length * 2);
            }
            JSONObject root = new JSONObject(new String(buf, 0, off, StandardCharsets.UTF_8));
            JSONArray cs = root.optJSONArray("cats");
            for (int i = 0; cs != null && i < cs.length(); i++) cats.add(cs.optString(i));
            JSONArray vs = root.optJSONArray("vinyls");
            for (int i = 0; vs != null && i < vs.length(); i++) {
                JSONObject o = vs.optJSONObject(i);
                if (o == null) continue;
                Vinyl v = new Vinyl();
                v.id = o.optInt("id");
                v.cat = o.optInt("cat");
                v.flags = o.optInt("flags");
                // A missing tint becomes -1, so it stays distinct from an explicit 0.
                v.tint = o.optInt("tint", -1);
                v.price = o.optLong("price");
                v.name = o.optString("name", "Винил " + v.id);
                all.add(v);
            }
        } catch (Exception e) {
            all.clear();   // при ошибке каталог остаётся пустым
        }
        return !all.isEmpty();
    }

    static int catCount() { return cats == null ? 0 : cats.size(); }

    static String catName(int i) { return cats != null && i >= 0 && i < cats.size() ? cats.get(i) : "ВИНИЛЫ"; }

    /** Винилы категории — в порядке манифеста */
    static List<Vinyl> ofCat(int cat)
    {
        List<Vinyl> out = new ArrayList<>();
        if (all != null) for (Vinyl v : all) if (v.cat == cat) out.add(v);
        return out;
    }

    static Vinyl byId(int id)
    {
        // Linear scan; with duplicate ids the first entry in manifest order wins.
        if (all != null) for (Vinyl v : all) if (v.id == id) return v;
        return null;
    }

    static String nameOf(int id)
    {
        // Zero or negative means no vinyl; an id missing from the catalog still gets a numbered
        // label.
        if (id <= 0) return "БЕЗ ВИНИЛА";
        Vinyl v = byId(id);
        return v != null ? v.name : "ВИНИЛ №" + id;
    }

    static long priceOf(Vinyl v, int pct)
    {
        if (v == null) return 0;
        // A pct of zero or less counts as 100; integer division truncates, so price 12345 at 50
        // gives 617250 / 100 = 6172.
        return v.price * (pct > 0 ? pct : 100) / 100L;
    }

    /** Миниатюра. Декод — один раз, потом из кэша */
    static synchronized Bitmap thumb(Context ctx, int id)
    {
        Bitmap b = thumbs.get(id);
        // containsKey tells a cached null (missing or undecodable file) from an id not yet tried;
        // id 7 opens vinyls/v07.png and id 123 opens v123.png.
        if (b == null && !thumbs.containsKey(id)) {
            try (InputStream in = ctx.getAssets().open(String.format(Locale.ROOT, "vinyls/v%02d.png", id))) {
                b = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                b = null;   // отсутствие миниатюры тоже кэшируется
            }
            thumbs.put(id, b);
        }
        return b;
    }
}
