package com.meldarex.mobile.launcher;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

/**
 * Диагностические данные (GPU, текстуры, GLES) для crash-отчёта; читаются из
 * SAMP/gpu.json во внешней папке приложения. При любой ошибке остаются
 * значения по умолчанию.
 */
public final class Diagnostics {

    private Diagnostics() { }

    /** Выставляется, когда GPU известен. */
    private static volatile boolean sProbed;
    private static volatile String sGpu = "не определен";
    private static volatile String sTextureFormat = "?";
    private static volatile String sTexPath = "?";
    private static volatile String sGles = "?";

    /** Название GPU. */
    static void setGpu(String gpu) {
        // Null or empty input keeps the previous value, so a missing key in gpu.json changes
        // nothing.
        if (gpu != null && !gpu.isEmpty()) { sGpu = gpu; sProbed = true; }
    }

    /** Формат текстур. */
    static void setTextureFormat(String fmt) {
        if (fmt != null && !fmt.isEmpty()) sTextureFormat = fmt;
    }

    /** Путь загрузки текстур. */
    static void setTexPath(String path) {
        if (path != null && !path.isEmpty()) sTexPath = path;
    }

    /** Данные о версии GLES. */
    static void setGles(String gles) {
        if (gles != null && !gles.isEmpty()) sGles = gles;
    }

    /**
     * Подгружает значения из SAMP/gpu.json, если GPU ещё не известен;
     * файл больше 64 КБ игнорируется.
     */
    static void ensureLoaded(Context ctx) {
        // A null context is allowed and leaves the defaults.
        if (sProbed || ctx == null) return;
        try {
            File ext = ctx.getExternalFilesDir(null);
            if (ext == null) return;
            File f = new File(ext, "SAMP/gpu.json");
            // A missing file or one over 64 KB keeps the current values.
            if (!f.isFile() || f.length() > 65_536) return;
            byte[] buf = new byte[(int) f.length()];
            FileInputStream fis = new FileInputStream(f);
            try {
                int off = 0;
                // read() may return fewer bytes than asked, so it loops. An early end leaves zero
                // bytes, and the parse failure is swallowed below.
                while (off < buf.length) {
                    int n = fis.read(buf, off, buf.length - off);
                    if (n <= 0) break;
                    off += n;
                }
            } finally {
                fis.close();
            }
            JSONObject o = new JSONObject(new String(buf, "UTF-8"));
            // optString defaults to "", which every setter ignores.
            setGpu(o.optString("renderer", ""));
            setTextureFormat(o.optString("texformat", ""));
            setTexPath(o.optString("texpath", ""));
            setGles(o.optString("gles", ""));
        } catch (Throwable ignored) { }
    }

    public static String lastGpu() { return sGpu; }
    public static String lastTextureFormat() { return sTextureFormat; }
    public static String lastTexPath() { return sTexPath; }
    public static String lastGles() { return sGles; }
}
