package com.meldarex.mobile.launcher.gfx;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.util.Log;
import android.view.Display;

import com.meldarex.mobile.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Настройки графики, общие для лаунчера и игры; хранятся в SAMP/graphics.json во внешней
 * папке приложения, откуда их читает движок.
 *
 * <p>Пресет (0..3: низкий, средний, высокий, ультра) задаёт движковые настройки
 * (разрешение, прорисовка, эффекты, отражения, тени) и значения по умолчанию для
 * дополнительных ключей ({@code vlod}, {@code tc}, {@code postfx}, {@code rts}, {@code lodl},
 * {@code fx_*}). {@link #custom} — движковые настройки не совпадают ни с одним пресетом.
 * Ключи, заданные вручную ({@link #setManual}), перекрывают значения пресета до следующего
 * {@link #applyPreset}. Яркость и лимит FPS пресетом не меняются.
 */
public final class GfxPrefs {

    private static final String TAG = "CRMP-Gfx";
    private static final String FILE = "SAMP/graphics.json";
    private static final int VERSION = 1;

    /** Разрешение рендера, % от экрана; первый вариант — нижняя граница. */
    public static final int[] RES_CHOICES = {50, 60, 75, 90, 100};
    /** Варианты лимита кадров; в интерфейсе — только не выше частоты экрана. */
    public static final int[] FPS_CHOICES = {30, 45, 60, 90, 120, 144};

    private static final int PRESETS = 4;
    private static final int DEFAULT_PRESET = 1;
    private static final int DEFAULT_FPS = 60;
    private static final int LOD_MIN = 100;
    private static final int LOD_MAX = 175;

    /** Engine settings of each preset, indexed by preset 0..3. */
    private static final int[] P_RES = {60, 75, 90, 100};
    private static final int[] P_LOD = {100, 125, 150, 175};
    private static final int[] P_VISUALS = {0, 1, 2, 3};
    private static final int[] P_CAR_REFL = {0, 1, 2, 3};
    private static final int[] P_SHADOWS = {0, 1, 2, 2};

    /** Extra keys and their value under each preset (same order as KEYS). */
    private static final String[] KEYS = {"vlod", "tc", "postfx", "rts", "lodl", "fx_veh_vollight",
            "fx_veh_reflect", "fx_veh_deform", "fx_wheel_smoke", "fx_particles",
            "fx_veh_scratches", "fx_sky_dome"};
    private static final int[][] KEY_DEFAULTS = {
            {35, 45, 90, 0},      // vlod, 0 = unlimited
            {0, 0, 1, 1},         // tc
            {0, 1, 2, 2},         // postfx
            {0, 0, 2, 4},         // rts
            {0, 0, 150, 400},     // lodl
            {0, 1, 2, 3},         // fx_veh_vollight
            {0, 1, 1, 1},         // fx_veh_reflect
            {0, 1, 1, 1},         // fx_veh_deform
            {0, 1, 1, 1},         // fx_wheel_smoke
            {0, 1, 1, 1},         // fx_particles
            {0, 0, 1, 1},         // fx_veh_scratches
            {0, 1, 1, 1},         // fx_sky_dome
    };

    private static final int[] PREVIEWS = {R.drawable.gfx_preview_low, R.drawable.gfx_preview_medium,
            R.drawable.gfx_preview_high, R.drawable.gfx_preview_ultra};

    /** Пресет 0..3; при custom — последний выбранный. */
    public int preset = DEFAULT_PRESET;
    /** Движковые настройки изменены вручную и не совпадают ни с одним пресетом. */
    public boolean custom;
    /** Пресет ещё не выбран пользователем (выбирается автоматически). */
    public boolean auto = true;
    /** Изменено вне игры: применить при следующем запуске игры. */
    public boolean pending;
    /** Пресет был понижен автоматически. */
    public boolean downgraded;
    /** Яркость 0..100; -1 — не задана (по умолчанию 75). */
    public int bright = -1;
    /** Разрешение, % (RES_CHOICES[0]..100). */
    public int res;
    /** Дальность прорисовки 100..175. */
    public int lod;
    /** Лимит кадров. */
    public int fps = DEFAULT_FPS;
    /** Уровень эффектов 0..3. */
    public int visuals;
    /** Отражения на машинах 0..3. */
    public int carRefl;
    /** Тени 0..2. */
    public int shadows;

    /** Extra keys set by hand; they override the preset's values until the next preset. */
    private final Map<String, Integer> manual = new LinkedHashMap<>();

    private GfxPrefs() {
        applyPreset(DEFAULT_PRESET);
    }

    /** Читает graphics.json; если файла нет или он битый — значения по умолчанию. */
    public static GfxPrefs load(Context ctx) {
        GfxPrefs p = new GfxPrefs();
        File f = file(ctx);
        if (f == null || !f.isFile()) return p;
        try {
            p.read(new JSONObject(readText(f)));
        } catch (IOException | JSONException e) {
            Log.w(TAG, FILE + " не прочитан: " + e);
            return new GfxPrefs();
        }
        return p;
    }

    /** Пишет graphics.json (через временный файл). false — не записано. */
    public boolean save(Context ctx) {
        clamp();
        File f = file(ctx);
        if (f == null) return false;
        File dir = f.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            Log.w(TAG, "нет папки для " + FILE);
            return false;
        }
        File tmp = new File(f.getPath() + ".tmp");
        try {
            byte[] data = toJson().toString(2).getBytes(StandardCharsets.UTF_8);
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(data);
                out.getFD().sync();
            } finally {
                out.close();
            }
        } catch (IOException | JSONException e) {
            Log.w(TAG, FILE + " не записан: " + e);
            tmp.delete();
            return false;
        }
        // The engine never sees a half-written file: the new one replaces the old in one rename.
        if (!tmp.renameTo(f) && !(f.delete() && tmp.renameTo(f))) {
            Log.w(TAG, FILE + " не заменён");
            tmp.delete();
            return false;
        }
        return true;
    }

    /**
     * Применяет пресет: движковые настройки и доп. ключи берутся из пресета, ручные
     * значения сбрасываются, custom снимается. Номер вне 0..3 прижимается к границе.
     */
    public void applyPreset(int p) {
        p = clampPreset(p);
        preset = p;
        res = P_RES[p];
        lod = P_LOD[p];
        visuals = P_VISUALS[p];
        carRefl = P_CAR_REFL[p];
        shadows = P_SHADOWS[p];
        manual.clear();
        custom = false;
    }

    /**
     * Пересчитывает custom после ручной правки движковых настроек: совпадение с текущим или
     * другим пресетом (тогда он становится текущим) снимает custom, иначе — custom.
     */
    public void recomputeCustom() {
        preset = clampPreset(preset);
        if (matches(preset)) {
            custom = false;
            return;
        }
        for (int p = 0; p < PRESETS; p++) {
            if (matches(p)) {
                preset = p;
                custom = false;
                return;
            }
        }
        custom = true;
    }

    /** Значение доп. ключа: ручное, иначе из текущего пресета; неизвестный ключ — 0. */
    public int value(String key) {
        Integer v = manual.get(key);
        if (v != null) return v;
        int i = keyIndex(key);
        return i >= 0 ? KEY_DEFAULTS[i][clampPreset(preset)] : 0;
    }

    /** Задаёт доп. ключ вручную; custom не меняется. */
    public void setManual(String key, int v) {
        if (key == null) return;
        manual.put(key, v);
    }

    /** Картинка-превью пресета 0..3 (вне диапазона — ближайший). */
    public static int previewRes(int preset) {
        return PREVIEWS[clampPreset(preset)];
    }

    /** Наибольшая частота обновления экрана, Гц (60, если не узнать). */
    public static int maxRefresh(Context ctx) {
        float best = 0f;
        try {
            DisplayManager dm = (DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE);
            Display d = dm != null ? dm.getDisplay(Display.DEFAULT_DISPLAY) : null;
            if (d != null) {
                best = d.getRefreshRate();
                // The current mode may run at 60 on a 120 Hz panel; the best supported mode counts.
                for (Display.Mode m : d.getSupportedModes()) best = Math.max(best, m.getRefreshRate());
            }
        } catch (Throwable t) {
            Log.w(TAG, "частота экрана не получена: " + t);
        }
        int hz = Math.round(best);
        return hz > 0 ? hz : DEFAULT_FPS;
    }

    private boolean matches(int p) {
        return res == P_RES[p] && lod == P_LOD[p] && visuals == P_VISUALS[p]
                && carRefl == P_CAR_REFL[p] && shadows == P_SHADOWS[p];
    }

    private void read(JSONObject o) {
        // Missing fields keep the defaults of the stored preset.
        applyPreset(o.optInt("preset", DEFAULT_PRESET));
        res = o.optInt("res", res);
        lod = o.optInt("lod", lod);
        visuals = o.optInt("visuals", visuals);
        carRefl = o.optInt("car_refl", carRefl);
        shadows = o.optInt("shadows", shadows);
        bright = o.optInt("bright", bright);
        fps = o.optInt("fps", fps);
        auto = o.optBoolean("auto", auto);
        pending = o.optBoolean("pending", pending);
        downgraded = o.optBoolean("downgraded", downgraded);
        JSONObject m = o.optJSONObject("manual");
        if (m != null) {
            for (Iterator<String> it = m.keys(); it.hasNext(); ) {
                String k = it.next();
                Object v = m.opt(k);
                if (v instanceof Number) manual.put(k, ((Number) v).intValue());
            }
        }
        clamp();
        // A file without "custom" gets it from the values.
        if (o.has("custom")) custom = o.optBoolean("custom"); else recomputeCustom();
    }

    private JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("version", VERSION);
        o.put("preset", preset);
        o.put("custom", custom);
        o.put("auto", auto);
        o.put("pending", pending);
        o.put("downgraded", downgraded);
        o.put("bright", bright);
        o.put("res", res);
        o.put("lod", lod);
        o.put("fps", fps);
        o.put("visuals", visuals);
        o.put("car_refl", carRefl);
        o.put("shadows", shadows);
        // "extra" holds the effective value of every key for the engine; "manual" only the
        // keys set by hand, so that a reload keeps them apart from the preset's values.
        JSONObject extra = new JSONObject();
        for (String k : KEYS) extra.put(k, value(k));
        JSONObject m = new JSONObject();
        for (Map.Entry<String, Integer> e : manual.entrySet()) {
            extra.put(e.getKey(), e.getValue());
            m.put(e.getKey(), e.getValue());
        }
        o.put("extra", extra);
        o.put("manual", m);
        return o;
    }

    /** Keeps every field in its range; the UI indexes arrays with preset. */
    private void clamp() {
        preset = clampPreset(preset);
        bright = Math.max(-1, Math.min(100, bright));
        res = Math.max(RES_CHOICES[0], Math.min(100, res));
        lod = Math.max(LOD_MIN, Math.min(LOD_MAX, lod));
        if (fps <= 0) fps = DEFAULT_FPS;
        fps = Math.max(FPS_CHOICES[0], Math.min(FPS_CHOICES[FPS_CHOICES.length - 1], fps));
        visuals = Math.max(0, Math.min(3, visuals));
        carRefl = Math.max(0, Math.min(3, carRefl));
        shadows = Math.max(0, Math.min(2, shadows));
    }

    private static int clampPreset(int p) {
        return Math.max(0, Math.min(PRESETS - 1, p));
    }

    private static int keyIndex(String key) {
        for (int i = 0; i < KEYS.length; i++) if (KEYS[i].equals(key)) return i;
        return -1;
    }

    private static File file(Context ctx) {
        if (ctx == null) return null;
        // The engine reads the external copy; internal storage is the fallback when external
        // storage is unavailable.
        File base = ctx.getExternalFilesDir(null);
        if (base == null) base = ctx.getFilesDir();
        return base != null ? new File(base, FILE) : null;
    }

    private static String readText(File f) throws IOException {
        FileInputStream in = new FileInputStream(f);
        try {
            byte[] buf = new byte[(int) Math.min(f.length(), 1 << 20)];
            int off = 0;
            while (off < buf.length) {
                int n = in.read(buf, off, buf.length - off);
                if (n <= 0) break;
                off += n;
            }
            return new String(buf, 0, off, StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
