package com.meldarex.mobile.launcher.mz;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Журнал модулей лаунчера и игровых экранов: строки «время уровень [модуль] текст»
 * копятся в files/mz_modlog.txt между сессиями и уходят в crash-отчёт через
 * {@link #take(Context)} (см. CrashReporter). Каждая строка дублируется в logcat.
 */
public final class MzModLog {

    private static final String TAG = "CRMP-ModLog";
    private static final String FILE = "mz_modlog.txt";

    /** Size cap of the file; on overflow only the newest KEEP bytes stay. */
    private static final int MAX_BYTES = 64 * 1024;
    private static final int KEEP = 32 * 1024;

    private MzModLog() {}

    /** Успешный шаг модуля. */
    public static void ok(Context ctx, String module, String msg) {
        write(ctx, "OK", module, msg);
    }

    /** Сведения. */
    public static void info(Context ctx, String module, String msg) {
        write(ctx, "INFO", module, msg);
    }

    /** Предупреждение: шаг не удался, но работа продолжается. */
    public static void warn(Context ctx, String module, String msg) {
        write(ctx, "WARN", module, msg);
    }

    /**
     * Забирает накопленный журнал и очищает его. null — журнала нет (или он пуст, или
     * не читается).
     */
    public static synchronized String take(Context ctx) {
        File f = file(ctx);
        if (f == null || !f.isFile()) return null;
        String text = null;
        try {
            text = read(f);
        } catch (IOException e) {
            Log.w(TAG, "журнал модулей не прочитан: " + e);
        }
        // Deleted even when unreadable, so a broken file is not retried on every launch.
        if (!f.delete()) Log.w(TAG, "журнал модулей не удалён");
        return text == null || text.isEmpty() ? null : text;
    }

    private static void write(Context ctx, String level, String module, String msg) {
        String body = "[" + module + "] " + oneLine(msg);
        if ("WARN".equals(level)) Log.w(TAG, body); else Log.i(TAG, level + " " + body);
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " " + level + " " + body + "\n";
        append(ctx, line);
    }

    private static synchronized void append(Context ctx, String line) {
        File f = file(ctx);
        if (f == null) return;
        try {
            if (f.length() > MAX_BYTES) trim(f);
            FileOutputStream out = new FileOutputStream(f, true);
            try {
                out.write(line.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // The log is best effort; a failed write must not break the screen that logs.
            Log.w(TAG, "журнал модулей не записан: " + e);
        }
    }

    /** Keeps the newest KEEP bytes, starting at a line boundary. */
    private static void trim(File f) throws IOException {
        byte[] tail;
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        try {
            long len = raf.length();
            int n = (int) Math.min(len, KEEP);
            tail = new byte[n];
            raf.seek(len - n);
            raf.readFully(tail);
        } finally {
            raf.close();
        }
        int from = 0;
        while (from < tail.length && tail[from] != '\n') from++;
        // With no newline in the tail the whole tail is kept; otherwise the cut line is dropped.
        from = from < tail.length ? from + 1 : 0;
        FileOutputStream out = new FileOutputStream(f, false);
        try {
            out.write(tail, from, tail.length - from);
        } finally {
            out.close();
        }
    }

    private static String read(File f) throws IOException {
        FileInputStream in = new FileInputStream(f);
        try {
            // The file is kept near MAX_BYTES by trim(), so it is read whole.
            byte[] buf = new byte[(int) Math.min(f.length(), Integer.MAX_VALUE - 8)];
            int off = 0;
            while (off < buf.length) {
                int n = in.read(buf, off, buf.length - off);
                if (n <= 0) break;
                off += n;
            }
            return new String(buf, 0, off, StandardCharsets.UTF_8).trim();
        } finally {
            in.close();
        }
    }

    private static File file(Context ctx) {
        if (ctx == null) return null;
        File dir = ctx.getFilesDir();
        return dir != null ? new File(dir, FILE) : null;
    }

    /** One entry per line: line breaks inside a message become spaces. */
    private static String oneLine(String s) {
        return s == null ? "" : s.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ');
    }
}
