/*
 * Adds the reasons for this app's earlier process exits to a JSON log, on Android 11 and later.
 * attach is the entry point and never throws: attach30 reads the recent exit records and keeps
 * only those newer than a timestamp mark stored in SharedPreferences, so each exit is reported
 * once. It picks one primary exit, describes it and, for native crashes and ANRs, adds a
 * gzip-compressed, Base64-encoded trace, trimming tombstones to the crashing thread. A separate
 * entry point, libsampBuildId, reads the GNU build-id from the bundled native library's ELF notes
 * and caches it for the whole process.
 */
package com.meldarex.mobile.launcher;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Причина прошлого выхода процесса (ApplicationExitInfo): CRASH, CRASH_NATIVE, ANR, LOW_MEMORY и т.д.
 *
 * Для CRASH_NATIVE на Android 12+ прикладывается tombstone, для ANR — трасса.
 *
 * Дедуп через SharedPreferences : хранится timestamp последнего увиденного выхода, чтобы каждый exit шёл один раз
 */
final class ExitInfo
{
    private static final String TAG = "CRMP-Exit";

    private static final String PREFS = "crash_exit";

    /** Timestamp самого нового уже увиденного выхода. */
    private static final String KEY_SEEN = "seen_ts";

    /**
     * Caps the "exits" array; attach30 asks the system for twice this many records (10), so the
     * time filter still leaves enough candidates.
     */
    private static final int MAX_RECORDS = 5;

    /**
     * Hard cap on bytes read from a trace stream; readAll drops everything past it.
     */
    private static final int TRACE_READ_LIMIT = 4 * 1024 * 1024;

    /**
     * Size of the plain head cut (65536 bytes), used when a tombstone cannot be compacted or the
     * compact form is still too big.
     */
    private static final int TRACE_HEAD = 64 * 1024;

    /**
     * Upper bound on the estimated Base64 size of the gzip output, checked as gz.length * 4 / 3.
     */
    private static final int TRACE_B64_LIMIT = 120 * 1024;

    /**
     * Build-id cache: null means not looked up yet, the empty string means it was looked up and
     * not found.
     */
    private static String sBuildId;

    /**
     * Дописать в log причину прошлого выхода (exit, exits).
     * Если startupBoot > 0, выходы раньше чем за 5 с до startupBoot не берутся.
     */
    static void attach(Context ctx, JSONObject log, long startupBoot)
    {
        // Any failure, including one inside attach30, is caught here so the caller's log is still
        // written, with "exit_error" set instead.
        try
        {
            // ApplicationExitInfo exists only from API 30, so older devices just get exit_api = 0.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            {
                log.put("exit_api", 0);
                return;
            }
            attach30(ctx, log, startupBoot);
        }
        catch (Throwable t)
        {
            Log.w(TAG, "причина выхода не прочитана", t);
            try
            {
                log.put("exit_error", String.valueOf(t));
            }
            catch (Throwable ignore)
            {
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.R)
    private static void attach30(Context ctx, JSONObject log, long startupBoot) throws Exception
    {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(ctx.getPackageName(), 0, MAX_RECORDS * 2);
        log.put("exit_api", Build.VERSION.SDK_INT);
        if (exits == null || exits.isEmpty()) return;

        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // 0 means no exit has been seen yet on this install.
        long prevMark = sp.getLong(KEY_SEEN, 0L);
        // берём выходы новее отметки и не раньше чем за 5 с до startupBoot
        long minTime = Math.max(prevMark, startupBoot > 0 ? startupBoot - 5000 : 0);

        // свежие выходы; newestTs станет новой отметкой
        List<ApplicationExitInfo> fresh = new ArrayList<>();
        // Starts at the old mark so the stored value can never move backwards, even if every
        // returned record is older.
        long newestTs = prevMark;
        for (ApplicationExitInfo e : exits)
        {
            // The mark takes the newest timestamp of all returned records, not just fresh ones, so
            // exits filtered out here are never reported later.
            newestTs = Math.max(newestTs, e.getTimestamp());
            // Strictly greater: an exit whose timestamp equals the mark was already reported.
            // Example: prevMark = 1000 and startupBoot = 20000 give minTime = max(1000, 15000) =
            // 15000.
            if (e.getTimestamp() > minTime) fresh.add(e);
        }
        // при первом запуске без startupBoot не шлём всю накопленную историю, только первый выход из списка
        if (prevMark == 0 && startupBoot <= 0 && fresh.size() > 1) fresh = fresh.subList(0, 1);

        // отметку сохраняем сразу, чтобы каждый выход ушёл один раз
        sp.edit().putLong(KEY_SEEN, newestTs).apply();

        // The mark is already saved, so an empty result still advances it.
        if (fresh.isEmpty()) return;

        // главный — первый CRASH_NATIVE, CRASH или ANR среди свежих, иначе первый из списка
        ApplicationExitInfo primary = fresh.get(0);
        for (ApplicationExitInfo e : fresh)
        {
            int r = e.getReason();
            if (r == ApplicationExitInfo.REASON_CRASH_NATIVE
                || r == ApplicationExitInfo.REASON_CRASH
                || r == ApplicationExitInfo.REASON_ANR)
            {
                primary = e;
                break;
            }
        }

        // описание и трасса главного выхода
        JSONObject top = describe(primary);
        attachTrace(primary, top);
        log.put("exit", top);

        // "exits" appears only when there is more than one fresh exit, and it repeats the primary
        // exit in its list position without the trace fields.
        if (fresh.size() > 1)
        {
            JSONArray arr = new JSONArray();
            for (int i = 0; i < fresh.size() && i < MAX_RECORDS; i++) arr.put(describe(fresh.get(i)));
            log.put("exits", arr);
        }
    }

    /**
     * Flattens one exit record into JSON; used for both the primary entry and each array entry.
     */
    private static JSONObject describe(ApplicationExitInfo e) throws Exception
    {
        JSONObject o = new JSONObject();
        o.put("reason", reasonName(e.getReason()));
        o.put("reason_code", e.getReason());
        o.put("status", e.getStatus());
        o.put("importance", e.getImportance());
        o.put("pss_kb", e.getPss());
        o.put("rss_kb", e.getRss());
        o.put("timestamp", e.getTimestamp());
        // Age in whole seconds, truncated: an exit 90500 ms ago gives 90.
        o.put("ago_s", (System.currentTimeMillis() - e.getTimestamp()) / 1000);
        o.put("pid", e.getPid());
        o.put("process", e.getProcessName());
        String desc = e.getDescription();
        // Description is cut to its first 300 characters to keep the log small.
        if (desc != null) o.put("description", desc.length() > 300 ? desc.substring(0, 300) : desc);
        return o;
    }

    /** Трасса есть только у нативного краша (tombstone) и ANR.
     * Поля в out:
     * trace_kind=tombstone/anr,
     * trace_gzip=true,
     * trace=base64(gzip(bytes)) : компактный tombstone либо первые 64KB трассы
     */
    private static void attachTrace(ApplicationExitInfo e, JSONObject out)
    {
        int reason = e.getReason();
        boolean tombstone = reason == ApplicationExitInfo.REASON_CRASH_NATIVE;
        boolean anr = reason == ApplicationExitInfo.REASON_ANR;
        // Only native crashes (tombstone) and ANRs carry a trace here; every other reason leaves
        // out unchanged.
        if (!tombstone && !anr) return;

        // tombstone для нативного краша система отдаёт только с Android 12
        if (tombstone && Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
        {
            // Trace failures are written as "trace_none" text rather than thrown, so the exit
            // description is still logged.
            put(out, "trace_none", "tombstone только с Android 12");
            return;
        }

        InputStream is = null;
        try
        {
            is = e.getTraceInputStream();
            // readAll never returns null, so raw is null only when the system gave no stream.
            byte[] raw = is == null ? null : readAll(is, TRACE_READ_LIMIT);
            if (raw == null)
            {
                put(out, "trace_none", "система трассу не сохранила");
                return;
            }

            boolean compacted = false;
            // For tombstones, try the compact form first; a null result (no crashing thread found
            // or parse failure) falls back to the raw head.
            byte[] trace = tombstone ? compactTombstone(raw) : null;
            if (trace != null) compacted = true;
            else trace = head(raw, TRACE_HEAD);

            byte[] gz = gzip(trace);
            // Rough Base64 size estimate. With the 122880-byte limit, gzip output above about
            // 92160 bytes fails: 93000 * 4 / 3 = 124000. The second condition retries only if the
            // trace was longer than the head cut, since otherwise the retry would gzip the same
            // bytes again.
            if (gz.length * 4 / 3 > TRACE_B64_LIMIT && trace.length > TRACE_HEAD)
            {
                // compact всё равно может не влезть : режем до головы
                trace = head(raw, TRACE_HEAD);
                gz = gzip(trace);
                compacted = false;
            }
            // Even the head cut may compress too poorly; then no trace is attached at all.
            if (gz.length * 4 / 3 > TRACE_B64_LIMIT)
            {
                put(out, "trace_none", "трасса больше " + TRACE_B64_LIMIT + " после сжатия");
                return;
            }

            out.put("trace", Base64.encodeToString(gz, Base64.NO_WRAP));
            out.put("trace_kind", tombstone ? "tombstone" : "anr");
            out.put("trace_gzip", true);
            // trace_bytes is the size read (at most TRACE_READ_LIMIT), trace_sent the size before
            // gzip, so the receiver can tell how much was cut.
            out.put("trace_bytes", raw.length);
            out.put("trace_sent", trace.length);
            out.put("trace_compact", compacted);
        }
        catch (Throwable t)
        {
            put(out, "trace_none", String.valueOf(t));
        }
        finally
        {
            // Closes the trace stream on every path, including the early returns above.
            if (is != null) try
            { is.close();
            }
            catch (Throwable ignore)
            {
            }
        }
    }

    /** Минимальный parser tombstone protobuf: оставляет поля верхнего уровня, кроме 17, 18, 19,
     * а из записей поля 16 (map потоков) — только поток с id из поля 6.
     * Если такого потока нет или разбор не удался -> null
     */
    static byte[] compactTombstone(byte[] tomb)
    {
        // Walks the top-level protobuf fields of a tombstone in byte order and copies whole
        // fields, tag bytes included, so the output stays a valid message of the same type.
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream(TRACE_HEAD);
            // Scratch slot for varint results: varint returns the next position and writes the
            // decoded value into v[0].
            long[] v = new long[2];
            int i = 0;
            int len = tomb.length;
            // -1 until field 6 is read, and entryKey returns -2 on a miss, so only map entries
            // that come after field 6 in the stream can match.
            long crashTid = -1;
            boolean hasThread = false;
            while (i < len)
            {
                int fieldStart = i;
                i = varint(tomb, i, v);
                long key = v[0];
                // Protobuf tag = field number << 3 | wire type. Example: tag bytes 0x82 0x01
                // decode to 130, that is field 16, wire type 2.
                int field = (int) (key >>> 3);
                int wire = (int) (key & 7);
                int payloadStart = i;
                int payloadLen = 0;
                int fieldEnd;
                long scalar = 0;
                // Wire types: 0 varint, 1 fixed 8 bytes, 2 length-delimited, 5 fixed 4 bytes; any
                // other type makes the whole result null.
                if (wire == 0)
                {
                    fieldEnd = varint(tomb, i, v);
                    scalar = v[0];
                }
                else if (wire == 2)
                {
                    // For length-delimited fields the payload begins after the length varint;
                    // fieldEnd still spans from fieldStart so the tag and length are copied too.
                    int afterLen = varint(tomb, i, v);
                    payloadLen = (int) v[0];
                    payloadStart = afterLen;
                    fieldEnd = afterLen + payloadLen;
                }
                else if (wire == 1)
                {
                    fieldEnd = i + 8;
                }
                else if (wire == 5)
                {
                    fieldEnd = i + 4;
                }
                else
                {
                    return null;
                }
                // A negative cast length or a field running past the end stops parsing; fields
                // copied so far are kept.
                if (payloadLen < 0 || fieldEnd > tomb.length) break;

                if (field == 6 && wire == 0) crashTid = scalar;
                // поле 16 — запись map потоков, entry{1 key,2 value}
                if (field == 16 && wire == 2)
                {
                    // Each field-16 record is a map entry whose key is its field 1; only the entry
                    // keyed by the crash thread id is kept, all others are dropped.
                    if (entryKey(tomb, payloadStart, payloadStart + payloadLen) == crashTid)
                    {
                        out.write(tomb, fieldStart, fieldEnd - fieldStart);
                        hasThread = true;
                    }
                }
                else if (field != 17 && field != 18 && field != 19)
                {
                    // Every other top-level field except 17, 18 and 19 is copied unchanged.
                    out.write(tomb, fieldStart, fieldEnd - fieldStart);
                }
                i = fieldEnd;
            }
            // Without the crashing thread's entry the compact form is useless, so null makes the
            // caller fall back to the raw head.
            return hasThread ? out.toByteArray() : null;
        }
        catch (Throwable t)
        {
            // Malformed input such as a bad varint throws inside the loop; it is reported as null,
            // not an error.
            return null;
        }
    }

    /** Ключ записи map : поле 1 внутри [p,end). Не нашли -> -2, чтобы не совпало с id потока */
    private static long entryKey(byte[] b, int p, int end)
    {
        long[] v = new long[2];
        while (p < end)
        {
            p = varint(b, p, v);
            long key = v[0];
            int field = (int) (key >>> 3);
            int wire = (int) (key & 7);
            if (wire == 0)
            {
                p = varint(b, p, v);
                if (field == 1) return v[0];
            }
            else if (wire == 2)
            {
                p = varint(b, p, v);
                // Skips a nested length-delimited value without reading it.
                p += (int) v[0];
            }
            else if (wire == 1) p += 8;
            else if (wire == 5) p += 4;
            else break;
        }
        return -2;
    }

    /** Читает varint с позиции p в out[0] и возвращает позицию после него. Не больше 64 бит, иначе IllegalArgumentException */
    private static int varint(byte[] b, int p, long[] out)
    {
        long x = 0;
        int shift = 0;
        while (p < b.length && shift <= 63)
        {
            int c = b[p++] & 0xFF;
            x |= (long) (c & 0x7F) << shift;
            if ((c & 0x80) == 0)
            {
                out[0] = x;
                return p;
            }
            shift += 7;
        }
        throw new IllegalArgumentException("varint");
    }

    /** GNU build-id нативного libsamp.so в hex, кэшируется. Нет -> null */
    static synchronized String libsampBuildId(Context ctx)
    {
        // The empty string cached below stands for "not found", so a missing build-id is not
        // looked up again.
        if (sBuildId != null) return sBuildId.isEmpty() ? null : sBuildId;
        String value = null;
        try
        {
            File so = new File(ctx.getApplicationInfo().nativeLibraryDir, "libsamp.so");
            if (so.exists()) value = elfBuildId(so);
        }
        catch (Throwable ignore)
        {
        }
        // Any read or parse failure is cached as not found too.
        sBuildId = value != null ? value : "";
        return value;
    }

    /** ELF program headers -> PT_NOTE -> GNU build-id */
    private static String elfBuildId(File elf) throws Exception
    {
        RandomAccessFile file = new RandomAccessFile(elf, "r");
        try
        {
            // 64 bytes covers the full 64-bit ELF header; readFully throws on a shorter file,
            // which the caller treats as no build-id.
            byte[] ident = new byte[64];
            file.readFully(ident);
            if (ident[0] != 0x7F || ident[1] != 'E' || ident[2] != 'L' || ident[3] != 'F') return null;
            // EI_CLASS byte: 2 means ELF64; anything else is read with the ELF32 layout. All
            // fields are read little-endian.
            boolean is64 = ident[4] == 2;
            ByteBuffer ehdr = ByteBuffer.wrap(ident).order(ByteOrder.LITTLE_ENDIAN);
            // e_phoff, e_phentsize and e_phnum sit at different offsets in ELF32 and ELF64
            // headers; the 32-bit values are widened as unsigned.
            long phoff = is64 ? ehdr.getLong(0x20) : (ehdr.getInt(0x1C) & 0xFFFFFFFFL);
            int phentsize = ehdr.getShort(is64 ? 0x36 : 0x2A) & 0xFFFF;
            int phnum = ehdr.getShort(is64 ? 0x38 : 0x2C) & 0xFFFF;
            // More than 64 program headers, or empty entries, is treated as no build-id rather
            // than allocating a large buffer.
            if (phentsize <= 0 || phnum <= 0 || phnum > 64) return null;

            byte[] phdrs = new byte[phentsize * phnum];
            file.seek(phoff);
            file.readFully(phdrs);
            ByteBuffer phdr = ByteBuffer.wrap(phdrs).order(ByteOrder.LITTLE_ENDIAN);
            for (int index = 0; index < phnum; index++)
            {
                int base = index * phentsize;
                if (phdr.getInt(base) != 4) continue; // PT_NOTE

                // p_offset and p_filesz of this segment; note segments over 4096 bytes are
                // skipped.
                long notesOffset = is64 ? phdr.getLong(base + 8) : (phdr.getInt(base + 4) & 0xFFFFFFFFL);
                long notesSizeLong = is64 ? phdr.getLong(base + 32) : (phdr.getInt(base + 16) & 0xFFFFFFFFL);
                if (notesSizeLong <= 0 || notesSizeLong > 4096) continue;

                int notesSize = (int) notesSizeLong;
                byte[] notes = new byte[notesSize];
                file.seek(notesOffset);
                file.readFully(notes);
                ByteBuffer buffer = ByteBuffer.wrap(notes).order(ByteOrder.LITTLE_ENDIAN);
                int pos = 0;
                // Each note is namesz, descsz and type (4 bytes each), then the name and the
                // descriptor, each padded to 4 bytes.
                while (pos + 12 <= notesSize)
                {
                    int namesz = buffer.getInt(pos);
                    int descsz = buffer.getInt(pos + 4);
                    int type = buffer.getInt(pos + 8);
                    int nameStart = pos + 12;
                    // Round up to a multiple of 4: namesz 4 stays 4, namesz 5 becomes 8.
                    int descStart = nameStart + ((namesz + 3) & ~3);
                    if (namesz < 0 || descsz < 0 || descStart + descsz > notesSize) break;
                    // namesz 4 covers "GNU" plus its terminating zero; type 3 is NT_GNU_BUILD_ID.
                    boolean gnu = namesz == 4 && notes[nameStart] == 'G' && notes[nameStart + 1] == 'N' && notes[nameStart + 2] == 'U';
                    if (type == 3 && gnu)
                    {
                        StringBuilder sb = new StringBuilder();
                        // Two lowercase hex digits per byte, so a 20-byte id gives 40 characters.
                        for (int j = 0; j < descsz; j++) sb.append(String.format("%02x", notes[descStart + j] & 0xFF));
                        return sb.toString();
                    }
                    pos = descStart + ((descsz + 3) & ~3);
                }
            }
        }
        finally
        {
            file.close();
        }
        return null;
    }

    /** Имя причины ApplicationExitInfo.getReason(), для неизвестных — REASON_<код> */
    static String reasonName(int code)
    {
        switch (code)
        {
        case ApplicationExitInfo.REASON_CRASH:
            return "CRASH";
        case ApplicationExitInfo.REASON_CRASH_NATIVE:
            return "CRASH_NATIVE";
        case ApplicationExitInfo.REASON_ANR:
            return "ANR";
        case ApplicationExitInfo.REASON_LOW_MEMORY:
            return "LOW_MEMORY";
        case ApplicationExitInfo.REASON_SIGNALED:
            return "SIGNALED";
        case ApplicationExitInfo.REASON_EXIT_SELF:
            return "EXIT_SELF";
        case ApplicationExitInfo.REASON_USER_REQUESTED:
            return "USER_REQUESTED";
        case ApplicationExitInfo.REASON_USER_STOPPED:
            return "USER_STOPPED";
        case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
            return "DEPENDENCY_DIED";
        case ApplicationExitInfo.REASON_OTHER:
            return "OTHER";
        case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
            return "PERMISSION_CHANGE";
        case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
            return "EXCESSIVE_RESOURCE_USAGE";
        case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
            return "INITIALIZATION_FAILURE";
        case ApplicationExitInfo.REASON_FREEZER:
            return "FREEZER";
        case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE:
            return "PACKAGE_STATE_CHANGE";
        case ApplicationExitInfo.REASON_PACKAGE_UPDATED:
            return "PACKAGE_UPDATED";
        case ApplicationExitInfo.REASON_UNKNOWN:
            return "UNKNOWN";
        }
        return "REASON_" + code;
    }

    /**
     * JSON put that swallows errors, for status fields written from error paths.
     */
    private static void put(JSONObject o, String k, String v)
    {
        try
        {
            o.put(k, v);
        }
        catch (Throwable ignore)
        {
        }
    }

    /**
     * Reads in chunks of at most 16 KiB until the limit is reached or read returns 0 or -1; bytes
     * past the limit are not read.
     */
    private static byte[] readAll(InputStream is, int limit) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream(64 * 1024);
        byte[] b = new byte[16384];
        int n;
        while (out.size() < limit && (n = is.read(b, 0, Math.min(b.length, limit - out.size()))) > 0) out.write(b, 0, n);
        return out.toByteArray();
    }

    private static byte[] head(byte[] b, int limit)
    {
        // Returns the same array, not a copy, when it already fits.
        if (b.length <= limit) return b;
        byte[] out = new byte[limit];
        System.arraycopy(b, 0, out, 0, limit);
        return out;
    }

    /**
     * Closing the GZIPOutputStream writes the final block and trailer; reading out before that
     * would give a truncated stream.
     */
    private static byte[] gzip(byte[] raw) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length / 3 + 64);
        GZIPOutputStream gz = new GZIPOutputStream(out);
        try
        {
            gz.write(raw);
        }
        finally
        {
            gz.close();
        }
        return out.toByteArray();
    }

    /**
     * All members are static; no instances are made.
     */
    private ExitInfo()
    {
    }
}
