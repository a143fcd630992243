/*
 * Checks the game cache under the app's external files directory and downloads whatever is missing
 * or changed before the game starts. A signed manifest (cache.json, fetched through ManifestSig)
 * lists parts, and each part's sha256 is the digest of its file list. `pendingParts` and `sync`
 * both take the broken-cache flag, read the version map from .parts.json and let `plan` pick the
 * parts to work on. `sync` then, for each planned part, fetches and verifies its file list, scans
 * the files, checks free space and downloads an archive or single files. After each part it
 * records the part's version and saves its list under .cachesync for offline checks. Shared state
 * lives in static fields (lastFailure, lastFetchError, sListReported) and in files under the root
 * (.parts.json, .cachesync/cache.json, .cachesync/<part>.files.json, .cachesync/guard.json,
 * SAMP/texvariant).
 */
package com.meldarex.mobile.launcher;

import android.content.Context;
import android.os.StatFs;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Проверяет и дотягивает кеш игры перед запуском.
 *
 * Подписанный cache.json описывает части кеша; у каждой части свой список файлов,
 * а скачивается она архивом или по отдельным файлам.
 */
public final class CacheSync {

    private static final String TAG = "CacheSync";

    /**
     * Used as both the connect timeout and the read timeout, for archive and file downloads and
     * for JSON fetches.
     */
    private static final int TIMEOUT_MS = 20000;
    /**
     * One 64 KiB buffer size shared by hashing, copying, downloading and unzipping.
     */
    private static final int BUF = 65536;
    /** файлы до этого размера считаем основными и проверяем по sha256 */
    private static final long CRITICAL_MAX = 1024 * 1024;
    /**
     * A 32 MiB reserve added to every estimate in spaceProblem, so even a part with nothing left
     * to fetch needs this much free space.
     */
    private static final long SPACE_MARGIN = 32L * 1024 * 1024;

    /**
     * Игровые файлы, которые меняются после установки. При быстрой проверке у них
     * смотрится только наличие, чтобы лаунчер не возвращал оригинал поверх изменённого.
     */
    private static final Set<String> GAME_PATCHED = new HashSet<String>(
            Arrays.asList("SAMP/gta.dat", "SAMP/vehicles.ide", "SAMP/peds.ide",
                    "SAMP/SAMP.ide", "data/animgrp.dat"));

    /** Файлы, которые проверяются без сети, когда сохранённого списка частей нет. */
    private static final String[] MUST_HAVE = {
            "data/gta.dat", "SAMP/gta.dat", "SAMP/handling.cfg"
    };

    /**
     * Subdirectory of the root holding the last usable cache.json, the per-part file lists and
     * guard.json.
     */
    private static final String LOCAL_DIR = ".cachesync";
    /**
     * Maps part name to the installed part sha256 and sits directly in the root; writing an empty
     * map makes every part fail the version test in plan.
     */
    private static final String STATE_FILE = ".parts.json";
    /**
     * Relative path of the flag file; takeBrokenFlag reads up to 512 bytes of its text for the
     * report and then deletes the file.
     */
    public static final String BROKEN_FLAG = "SAMP/cache_broken";

    /** текст последнего сбоя, отдаётся через lastFailure() */
    private static volatile String lastFailure = "";

    /**
     * Holds only static members, so it is never instantiated.
     */
    private CacheSync() {
    }

    /**
     * All callbacks are called synchronously from sync on its own thread, and every call site
     * tolerates a null cb; idx is 1-based among the planned parts.
     */
    public interface Progress {
        /** ход работы над частью idx из total */
        void onPart(int idx, int total, String name, long doneBytes, long totalBytes, String stage);

        /**
         * parts counts only downloaded parts, and bytes sums their declared part.bytes; parts that
         * scan finds already correct add to neither.
         */
        void onDone(int parts, long bytes);

        /**
         * Receives a short text for the player, while the technical detail goes to lastFailure().
         */
        void onFail(String message);
    }

    /**
     * Возвращает число частей, которые нужно дотянуть, -1 если проверить не на
     * чем (нет каталога, манифеста или частей), -2 если сети нет, а игра пометила
     * кеш битым или он неполон.
     */
    public static int pendingParts(Context ctx) {
        // Without an external files directory nothing can be checked, so NO_MANIFEST is returned
        // rather than an error.
        final File root = ctx.getExternalFilesDir(null);
        if (root == null) return NO_MANIFEST;
        // Must run before readState, because taking the flag empties .parts.json; it also deletes
        // the flag, so a later sync no longer sees it.
        final boolean broken = takeBrokenFlag(ctx, root);
        final JSONObject manifest = fetchManifest(ctx);
        final Map<String, String> state = readState(root);
        if (manifest == null) {
            // A broken flag gives BROKEN_OFFLINE without looking at any files.
            if (broken) return BROKEN_OFFLINE;
            // Offline, the saved cache.json and saved file lists are checked; a complete cache
            // still yields NO_MANIFEST, because without a fresh manifest no count can be given.
            final String gone = offlineProblem(root, state);
            if (gone == null) return NO_MANIFEST;
            logW("без сети и с неполным кешем: " + gone);
            return BROKEN_OFFLINE;
        }

        // The variant chosen in SAMP/gpu.json changes each part's sha256, and so which version
        // counts as installed.
        final List<Part> parts = readParts(manifest, wantVariant(root));
        // An empty list also results when the manifest fails to parse, because readParts clears
        // the list on any error.
        if (parts.isEmpty()) return NO_MANIFEST;
        // Saved only after the manifest has yielded at least one part, so offline checks always
        // see the last usable manifest.
        saveLocal(root, "cache.json", manifest);
        // plan can fetch file lists, send reports and drop entries from .parts.json, so this count
        // has side effects on disk.
        final int n = plan(ctx, root, parts, state).size();
        // With nothing to download, the texvariant flag is brought in line here, because sync may
        // not run at all.
        if (n == 0) applyVariantFile(root, parts, state);
        return n;
    }

    /** флаг отсутствует, если каталог ещё не создан - нечего отмечать */
    public static boolean hasBrokenFlag(Context ctx) {
        final File root = ctx.getExternalFilesDir(null);
        return root != null && new File(root, BROKEN_FLAG).isFile();
    }

    /**
     * Пользователь попросил полную проверку: сбрасываем записанные версии частей,
     * и следующий sync() проверит все части заново.
     */
    public static void requestFullCheck(Context ctx) {
        final File root = ctx.getExternalFilesDir(null);
        if (root == null) return;
        // With an empty map every part fails the version test in plan, so sync fetches each list
        // again and scan hashes every file.
        writeState(root, new HashMap<String, String>());
        logI("полная проверка по просьбе игрока");
    }

    /** сети нет, а кеш помечен битым или неполон */
    public static final int BROKEN_OFFLINE = -2;
    /** проверить не на чем */
    public static final int NO_MANIFEST = -1;

    /**
     * Дотягивает недостающие части. Уже установленные не трогает - пока
     * расходимся только по версии части.
     */
    public static boolean sync(Context ctx, Progress cb) {
        // Cleared first so that a message from an earlier run is not reported after this one.
        lastFailure = "";
        final File root = ctx.getExternalFilesDir(null);
        if (root == null) {
            lastFailure = "что: нет каталога данных (getExternalFilesDir == null)";
            if (cb != null) cb.onFail("Нет доступа к хранилищу");
            return false;
        }

        // The result is not needed here; the flag's effect is the emptied state that readState
        // returns on the next line.
        takeBrokenFlag(ctx, root);
        final JSONObject manifest = fetchManifest(ctx);
        final Map<String, String> state = readState(root);
        if (manifest == null) {
            /* без сети пускаем только с полным кешем */
            final String gone = offlineProblem(root, state);
            // A complete offline cache returns true without calling cb.onDone, so callers must not
            // wait for that callback.
            if (gone == null) return true;

            // An empty state means nothing was ever recorded as installed, which picks the shorter
            // message for the player.
            noteFailure(root, "нет связи с сервером, кеш неполон: " + gone, null, null,
                    ClientConfig.cacheManifestUrl(), 0, null, 0, 0);
            if (cb != null)
                cb.onFail(state.isEmpty() ? "Нет связи с сервером"
                        : "Нет связи с сервером, а игровые файлы установлены не полностью");
            return false;
        }

        final List<Part> parts = readParts(manifest, wantVariant(root));
        if (parts.isEmpty()) {
            noteFailure(root, "манифест без частей или не разобран", null, null,
                    ClientConfig.cacheManifestUrl(), 0, null, 0, 0);
            if (cb != null) cb.onFail("Пустой список частей");
            return false;
        }
        // Saved before any download, so the offline check that follows an interrupted run compares
        // against this manifest.
        saveLocal(root, "cache.json", manifest);

        final List<Part> plan = plan(ctx, root, parts, state);
        if (plan.isEmpty()) {
            /* вариант текстур мог смениться и без скачивания частей */
            applyVariantFile(root, parts, state);
            if (cb != null) cb.onDone(0, 0);
            return true;
        }
        /* пока части качаются, флаг варианта снимается; ставится по итогу */
        applyVariantFile(root, parts, new HashMap<String, String>());

        // Totals for onDone, counting only parts that were actually downloaded.
        long doneBytes = 0;
        int doneParts = 0;
        for (int p = 0; p < plan.size(); p++) {
            final Part part = plan.get(p);

            /* список файлов части должен сходиться с подписанным cache.json */
            final JSONObject json = fetchJson(listUrl(part));
            // parseItems returns null on a parse error or on any path that leaves the root, and in
            // both cases it has already set lastFailure.
            List<Item> files = json == null ? null : parseItems(root, json);
            // The list's digest must equal the part's sha256 from the signed manifest; otherwise
            // the list is discarded like a failed fetch.
            if (files != null && !listSigned(part, files)) {
                noteFailure(root, "список файлов не сходится с подписанным cache.json", part,
                        null, listUrl(part), 0, null, 0, 0);
                files = null;
            }
            if (files == null) {
                // Only a missing response is noted here, because the parse and digest failures
                // above have already written lastFailure.
                if (json == null)
                    noteFailure(root, "список файлов не получен (" + lastFetchError + ")", part,
                            null, listUrl(part), 0, null, 0, 0);
                if (cb != null) cb.onFail("Не получен список файлов: " + part.title);
                return false;
            }

            if (cb != null)
                cb.onPart(p + 1, plan.size(), part.title, 0, part.bytes, "Проверяю установленное");
            // scan hashes every file in full; for an archive part it stops at the first mismatch,
            // since the whole archive is downloaded anyway.
            final List<Item> changed = scan(root, files, p + 1, plan.size(), part, cb, part.archivePath != null);
            if (changed.isEmpty()) {
                /* всё на месте и по содержимому - фиксируем версию без скачивания */
                logI("часть уже стоит: " + part.name);
                // The part's files all match, so its version is recorded and its list saved
                // without downloading, and it adds nothing to doneParts or doneBytes.
                state.put(part.name, part.sha256);
                writeState(root, state);
                saveList(root, part, json);
                continue;
            }

            // Checked before each part rather than once, because earlier parts in the loop have
            // already used space.
            final String space = spaceProblem(root, part, files, changed);
            if (space != null) {
                if (cb != null) cb.onFail(space);
                return false;
            }

            // A part with an archive path is always fetched as a whole archive; otherwise only the
            // changed files are downloaded.
            final boolean ok = part.archivePath != null
                    ? fetchArchive(root, part, files, p + 1, plan.size(), cb)
                    : fetchFiles(root, part, files, changed, p + 1, plan.size(), cb);
            if (!ok) {
                if (cb != null) cb.onFail("Не удалось загрузить: " + part.title);
                return false;
            }
            doneBytes += part.bytes;
            doneParts++;
            // State and list are saved after each part, so an interrupted run resumes with the
            // first part still unrecorded.
            state.put(part.name, part.sha256);
            writeState(root, state);
            saveList(root, part, json);
            logI("часть готова: " + part.name);
        }
        /* все части разложены - ставим флаг варианта по фактическому состоянию */
        applyVariantFile(root, parts, state);
        if (cb != null) cb.onDone(doneParts, doneBytes);
        return true;
    }

    /*
     * Части, которые нужно скачать: с версией, отличной от записанной, или
     * записанные, но не прошедшие быструю проверку установленных файлов.
     */
    private static List<Part> plan(Context ctx, File root, List<Part> parts,
            Map<String, String> state) {
        // A part goes into the plan when its recorded version differs from the manifest; a
        // recorded part is added only if its quick check finds a problem.
        final List<Part> plan = new ArrayList<Part>();
        // Loaded lazily, once, and only when some part is already recorded as installed.
        Guard guard = null;
        boolean changed = false;
        for (final Part part : parts) {
            if (!part.sha256.equals(state.get(part.name))) {
                plan.add(part);
                continue;
            }
            final List<Item> files = installedItems(ctx, root, part);
            // A part whose list cannot be obtained or verified stays out of the plan and stays
            // recorded; reportListOnce has already reported it.
            if (files == null) continue;
            // The id covers every part's name and sha256, so any change to the manifest resets
            // what the guard has learned.
            if (guard == null) guard = Guard.load(root, manifestId(parts));
            if (checkInstalled(ctx, root, part, files, guard) == null) continue;
            // The version entry is dropped so the part counts as not installed, both for the
            // download and for offline checks after an interruption.
            state.remove(part.name);
            plan.add(part);
            changed = true;
        }
        // Written once after the loop, and only when some entry was actually removed.
        if (changed) writeState(root, state);
        return plan;
    }

    /**
     * Список файлов установленной части - из локального кеша, а если его нет,
     * с сервера с проверкой по подписанному cache.json.
     */
    private static List<Item> installedItems(Context ctx, File root, Part part) {
        // A saved list is used only when it was saved for exactly this part version and its digest
        // still matches.
        final List<Item> local = localItems(root, part.name, part.sha256);
        if (local != null) return local;

        final String url = listUrl(part);
        final JSONObject json = fetchJson(url);
        if (json == null) {
            // A failed fetch is reported at most once per part version per process, so repeated
            // launch checks do not flood reports.
            reportListOnce(ctx, root, part,
                    "список файлов части не получен", "адрес: " + url + "\nошибка: " + lastFetchError);
            return null;
        }
        final List<Item> files = parseItems(root, json);
        if (files == null) {
            reportListOnce(ctx, root, part,
                    "список файлов части не разобран", "адрес: " + url + "\n" + lastFailure);
            return null;
        }
        if (!listSigned(part, files)) {
            reportListOnce(ctx, root, part,
                    "список файлов не сходится с подписанным cache.json", "адрес: " + url);
            return null;
        }
        // Caching the verified list means the next quick check or offline check needs no network.
        saveList(root, part, json);
        return files;
    }

    /* один отчёт на версию части за время работы процесса */
    private static final Set<String> sListReported =
            java.util.Collections.synchronizedSet(new HashSet<String>());

    private static void reportListOnce(Context ctx, File root, Part part, String what,
            String detail) {
        // Key is the part name and its sha256 joined by "@", so a new version of the same part is
        // reported again.
        final String key = part.name + "@" + part.sha256;
        if (!sListReported.add(key)) return;
        // Newlines are replaced so the log entry stays on one line; the report keeps the original
        // text.
        logW(what + ": " + part.name + " (" + detail.replace('\n', ' ') + ")");
        report(ctx, root, "кеш: " + what + ", часть не проверена",
                "часть: " + part.name + "\n" + detail);
    }

    /**
     * Concatenates name:sha256; pairs in manifest order, for example parts base and tex give
     * "base:" + sha + ";tex:" + sha + ";"; a reordered manifest also yields a new id.
     */
    private static String manifestId(List<Part> parts) {
        final StringBuilder sb = new StringBuilder();
        for (final Part part : parts) sb.append(part.name).append(':').append(part.sha256).append(';');
        return sb.toString();
    }

    /**
     * Быстрая проверка установленной части. Файл, который уже перекачивали после
     * расхождения и который снова не сходится, дальше проверяется только по наличию.
     * Возвращает найденную проблему или null.
     */
    private static Problem checkInstalled(Context ctx, File root, Part part, List<Item> files,
            Guard guard) {
        // Each pass rebuilds the guarded set from guard.patched, so a path demoted in one pass is
        // checked only for presence in the next; every continue adds one new path to patched,
        // which bounds the loop.
        for (;;) {
            // A copy is passed, so quickCheck never sees patched being changed while it runs.
            final Set<String> gone = new HashSet<String>(guard.patched);
            final Problem problem = quickCheck(root, files, GAME_PATCHED, gone);
            if (problem == null) return null;

            // A size or hash mismatch on a file already re-downloaded once is taken as a change
            // made by the game. For example, size mismatch on the first launch puts the path in
            // repaired and refetches the part; the same mismatch on the next launch moves the path
            // to patched.
            if (!problem.missing && guard.repaired.contains(problem.path)) {
                guard.repaired.remove(problem.path);
                guard.patched.add(problem.path);
                guard.save(root);
                logW("после докачки снова не сходится, дальше только наличие: " + problem);
                report(ctx, root, "кеш: файл после докачки снова не сходится",
                        "часть: " + part.name + "\n" + problem);
                continue;
            }

            // First sighting: the path is remembered as repaired and the problem returned, so plan
            // refetches the part. Missing files also go here and are never demoted, because
            // quickCheck reports them before it looks at the guarded set.
            guard.repaired.add(problem.path);
            guard.save(root);
            logW("часть " + part.name + " неполна: " + problem);
            report(ctx, root, "кеш неполон перед входом",
                    "часть: " + part.name + "\n" + problem);
            return problem;
        }
    }

    /**
     * Дешёвая проверка: наличие и размер файлов, у небольших основных файлов
     * ещё и sha256. Файлы из gamePatched и guarded проверяются только по наличию.
     */
    private static Problem quickCheck(File root, List<Item> files, Set<String> gamePatched,
            Set<String> guarded) {
        // Checks run in this order: a keep file that is present passes; an absent file is a
        // missing problem; a game-patched or guarded file passes on presence alone; then size;
        // then sha256 for critical files only.
        for (final Item item : files) {
            final File f = new File(root, item.path);
            final boolean present = f.isFile();
            /* файл keep, который уже на месте, считаем в порядке */
            if (item.keep && present) continue;
            if (!present) return new Problem(item.path, "нет файла", true);
            if (gamePatched.contains(item.path) || guarded.contains(item.path)) continue;
            final long size = f.length();
            if (size != item.size)
                return new Problem(item.path, "размер " + size + " вместо " + item.size);
            // Hashing is limited to small critical files so that the check before every launch
            // stays cheap; larger files are checked by size only.
            if (critical(item.path, item.size) && !item.sha256.equals(sha256(f)))
                return new Problem(item.path, "не сходится sha256");
        }
        return null;
    }

    /**
     * Only the first path segment is examined: "data/maps/x.ide" of 4 KB is critical, "gta.dat" at
     * the root (no slash) is not, and any file over 1 MiB is not.
     */
    static boolean critical(String path, long size) {
        if (size > CRITICAL_MAX) return false;
        final int slash = path.indexOf('/');
        if (slash <= 0) return false;
        final String dir = path.substring(0, slash);
        final String ext = ext(path);
        if (dir.equals("texdb"))
            return ext.equals("txt") || ext.equals("toc") || ext.equals("tmb");
        if (dir.equals("data") || dir.equals("SAMP"))
            return ext.equals("ide") || ext.equals("dat") || ext.equals("cfg") || ext.equals("txt");
        return false;
    }

    /**
     * A dot before the last slash does not count: "a.b/c" gives "", while "SAMP/X.DAT" gives
     * "dat".
     */
    private static String ext(String path) {
        final int slash = path.lastIndexOf('/');
        final int dot = path.lastIndexOf('.');
        return dot <= slash ? "" : path.substring(dot + 1).toLowerCase(Locale.US);
    }

    /**
     * Без сети: что не так с установленным кешем по сохранённому cache.json и
     * спискам файлов частей; null, если всё на месте.
     */
    private static String offlineProblem(File root, Map<String, String> state) {
        // An unreadable saved manifest is treated like one with no parts, and only the MUST_HAVE
        // files are checked.
        final JSONObject json = readJson(localFile(root, "cache.json"));
        final List<Part> parts = json == null ? new ArrayList<Part>() : readParts(json, wantVariant(root));
        if (parts.isEmpty()) {
            /* без списка частей проверяем хотя бы основные файлы */
            for (final String f : MUST_HAVE)
                if (!new File(root, f).isFile()) return "нет файла " + f;
            return null;
        }
        // Guard.load may rewrite guard.json when the saved manifest id differs from this one.
        final Guard guard = Guard.load(root, manifestId(parts));
        for (final Part part : parts) {
            final String sha = state.get(part.name);
            // Any part with no recorded version makes the cache incomplete, for example right
            // after takeBrokenFlag has emptied the state.
            if (sha == null) return "часть «" + part.name + "» не установлена";
            // The recorded version is used, not the manifest's, because the saved list must
            // describe what is actually installed; a part with no matching saved list is accepted
            // without a file check.
            final List<Item> files = localItems(root, part.name, sha);
            if (files == null) continue;
            // Offline, only patched paths are excused and guard is never updated, so a mismatch
            // here is never demoted.
            final Problem problem = quickCheck(root, files, GAME_PATCHED, guard.patched);
            if (problem != null) return "часть " + part.name + ", " + problem;
        }
        return null;
    }

    /** Снимает флаг битого кеша, оставленный игрой, и сбрасывает версии частей. */
    private static boolean takeBrokenFlag(Context ctx, File root) {
        final File flag = new File(root, BROKEN_FLAG);
        if (!flag.isFile()) return false;
        // The flag's text is read before the flag is deleted; at most 512 bytes, trimmed.
        final String what = readSmall(flag, 512).trim();
        // Emptying the state makes every part fail plan's version test, which gives the full check
        // the log line announces.
        writeState(root, new HashMap<String, String>());
        if (!flag.delete()) logW("флаг не снят: " + flag);
        logW("игра не нашла файл кеша (" + what + "), полная проверка");
        report(ctx, root, "игра не нашла файл кеша - полная проверка",
                "флаг: " + (what.isEmpty() ? "(пусто)" : what));
        return true;
    }

    /** Читает части из манифеста по выбранному варианту текстур. */
    private static List<Part> readParts(JSONObject json, String want) {
        // Any missing required field or bad name empties the whole list, so a partly valid
        // manifest is never used.
        final List<Part> list = new ArrayList<Part>();
        try {
            final JSONArray arr = json.getJSONArray("parts");
            for (int i = 0; i < arr.length(); i++) {
                final JSONObject o = arr.getJSONObject(i);
                final Part part = new Part();
                part.name = o.getString("name");
                // The name becomes part of file names under the root (.files.json, .zip.part), so
                // it is limited to 1–64 letters, digits, underscores and hyphens.
                if (!part.name.matches("[A-Za-z0-9_-]{1,64}"))
                    throw new IllegalArgumentException("недопустимое имя части: " + part.name);
                part.title = o.optString("title", part.name);
                part.sha256 = o.getString("sha256");
                // Used only for progress totals and the onDone sum, never for verification.
                part.bytes = o.optLong("bytes", 0);
                part.filesUrl = o.getString("files_url");
                // Without an archive object the part is downloaded file by file.
                final JSONObject a = o.optJSONObject("archive");
                if (a != null) {
                    part.archivePath = a.getString("path");
                    part.archiveSha = a.getString("sha256");
                    part.archiveSize = a.optLong("size", 0);
                }
                /* вариант подменяет описание части, только если запрошен etc2 */
                final JSONObject variants = o.optJSONObject("variants");
                // Set even when no variant is selected, so applyVariantFile can tell which parts
                // could have been installed as etc2.
                part.hasVariants = variants != null && variants.length() > 0;
                // Only etc2 is ever looked up; with "dxt" the base description is kept.
                final JSONObject variant = variants != null && "etc2".equals(want)
                        ? variants.optJSONObject(want) : null;
                if (variant != null) {
                    part.variant = want;
                    part.sha256 = variant.getString("sha256");
                    part.bytes = variant.optLong("bytes", part.bytes);
                    part.filesUrl = variant.getString("files_url");
                    final JSONObject va = variant.optJSONObject("archive");
                    if (va != null) {
                        part.archivePath = va.getString("path");
                        part.archiveSha = va.getString("sha256");
                        part.archiveSize = va.optLong("size", 0);
                    } else {
                        // A variant without its own archive clears the base archive, so that
                        // variant downloads per file.
                        part.archivePath = null;
                        part.archiveSha = null;
                        part.archiveSize = 0;
                    }
                }
                list.add(part);
            }
        } catch (Exception e) {
            logE("манифест не разобран: " + e);
            list.clear();
        }
        return list;
    }

    /** Запрошенный вариант текстур из SAMP/gpu.json: etc2, иначе dxt */
    static String wantVariant(File root) {
        // A missing or unreadable gpu.json, or any value other than "etc2", gives "dxt".
        final JSONObject gpu = readJson(new File(root, "SAMP/gpu.json"));
        final String want = gpu == null ? "" : gpu.optString("texvariant_want", "");
        return "etc2".equals(want) ? "etc2" : "dxt";
    }

    /**
     * Кладёт SAMP/texvariant с etc2, если есть части с вариантами и все они
     * установлены в варианте etc2, и убирает его иначе.
     */
    private static void applyVariantFile(File root, List<Part> parts, Map<String, String> state) {
        // any becomes true once some variant part is selected as etc2. all stays true only while
        // every variant part is both selected as etc2 and recorded at that version. For example,
        // two etc2 parts with one not yet recorded remove the file.
        boolean any = false;
        boolean all = true;
        for (final Part part : parts) {
            if (!part.hasVariants) continue;
            if (!"etc2".equals(part.variant)) {
                all = false;
                continue;
            }
            if (!part.sha256.equals(state.get(part.name))) all = false;
            any = true;
        }
        final File var = new File(root, "SAMP/texvariant");
        // No parts with variants, or any mix, means dxt, shown by the absence of SAMP/texvariant.
        if (!any || !all) {
            if (!var.exists()) return;
            if (var.delete()) logI("вариант текстур: dxt (SAMP/texvariant убран)");
            else logW("SAMP/texvariant не удалён");
            return;
        }
        // Avoids rewriting the file when it already says etc2; readSmall's error text for a
        // missing file never equals "etc2".
        if ("etc2".equals(readSmall(var, 64).trim())) return;
        try {
            writeText(var, "etc2");
            logI("вариант текстур: etc2 (SAMP/texvariant)");
        } catch (IOException e) {
            logW("SAMP/texvariant не записан: " + e);
        }
    }

    private static String listUrl(Part part) {
        return absUrl(part.filesUrl);
    }

    /**
     * Relative URLs are resolved against the directory of the manifest URL; for a manifest at
     * .../game/cache.json, "parts/base.json" becomes .../game/parts/base.json.
     */
    static String absUrl(String url) {
        return url.startsWith("https://") || url.startsWith("http://") ? url : ClientConfig.cacheManifestUrl().substring(0, ClientConfig.cacheManifestUrl().lastIndexOf('/') + 1) + url;
    }

    /** файл из списка файлов части */
    private static final class Item {
        /**
         * Relative to the root, and checked by safeChild in parseItems.
         */
        String path;
        String sha256;
        long size;
        /**
         * Optional download URL, absolute or relative; null when the list has no "url", and
         * fetchFiles then builds a default.
         */
        String url;
        /**
         * A keep file only has to exist: scan and quickCheck accept any content, and unzip does
         * not overwrite it once present.
         */
        boolean keep;
    }

    /**
     * One item with a path outside the root rejects the whole list, so nothing from a list like
     * that is ever written.
     */
    private static List<Item> parseItems(File root, JSONObject json) {
        final List<Item> list = new ArrayList<Item>();
        try {
            final String rootPath = root.getCanonicalPath();
            final JSONArray arr = json.getJSONArray("files");
            for (int i = 0; i < arr.length(); i++) {
                final JSONObject o = arr.getJSONObject(i);
                final Item item = new Item();
                item.path = o.getString("path");
                item.sha256 = o.getString("sha256");
                item.size = o.optLong("size", 0);
                // optString with a null fallback leaves url null when the entry is absent.
                item.url = o.optString("url", null);
                item.keep = o.optBoolean("keep", false);
                if (safeChild(root, rootPath, item.path) == null) {
                    noteFailure(root, "путь за пределами каталога в списке файлов", null,
                            item.path, null, 0, null, 0, 0);
                    logE("путь за пределами каталога в списке: " + item.path);
                    return null;
                }
                list.add(item);
            }
        } catch (Exception e) {
            noteFailure(root, "список файлов не разобран", null, null, null, 0, e, 0, 0);
            logE("список файлов не разобран: " + e);
            return null;
        }
        return list;
    }

    /**
     * Список файлов версии sha части из локального кеша - только если он сохранён
     * для этой версии и его digest с ней сходится.
     */
    private static List<Item> localItems(File root, String part, String sha) {
        // The saved wrapper must name this exact version in "part", and the recomputed digest must
        // match as well.
        final JSONObject json = readJson(localFile(root, part + ".files.json"));
        if (json == null || !sha.equals(json.optString("part", ""))) return null;
        final List<Item> files = parseItems(root, json);
        if (files == null || !sha.equals(listDigest(files))) return null;
        return files;
    }

    /** Сходится ли список файлов с sha256 части из подписанного cache.json. */
    private static boolean listSigned(Part part, List<Item> files) {
        // The part's sha256 in the signed manifest is the digest of its file list, which ties the
        // unsigned list to the signature.
        if (part.sha256.equals(listDigest(files))) return true;
        logE("[sig] ОШИБКА список файлов " + part.name + " не сходится с cache.json");
        return false;
    }

    /** digest списка по парам (путь, sha256) */
    private static String listDigest(List<Item> files) {
        // Only path and sha256 of each item, in list order, go into the digest.
        final List<String[]> rows = new ArrayList<String[]>(files.size());
        for (final Item item : files) rows.add(new String[]{item.path, item.sha256});
        return ManifestSig.listDigest(rows);
    }

    /** текст последней ошибки загрузки манифеста или списка файлов */
    private static volatile String lastFetchError = "";

    private static JSONObject fetchManifest(Context ctx) {
        // json is null whenever ManifestSig could not supply a manifest, and callers treat that as
        // having no network.
        final ManifestSig.Result r = ManifestSig.fetch(ctx, ClientConfig.cacheManifestUrl());
        lastFetchError = r.error;
        return r.json;
    }

    /** сохраняет список файлов части локально для проверок без сети */
    private static void saveList(File root, Part part, JSONObject json) {
        // The wrapper pairs the part version ("part") with the raw files array; localItems
        // requires both to match.
        try {
            final JSONObject wrap = new JSONObject();
            wrap.put("part", part.sha256);
            wrap.put("files", json.getJSONArray("files"));
            saveLocal(root, part.name + ".files.json", wrap);
        } catch (Exception e) {
            logW("список файлов " + part.name + " не сохранён: " + e);
        }
    }

    /**
     * Идёт по файлам части и отбирает, что ещё не на месте. Для архивной части
     * останавливается на первом несходном файле - архив всё равно качается целиком.
     */
    private static List<Item> scan(File root, List<Item> files, int idx, int total, Part part,
            Progress cb, boolean archive) {
        // Unlike quickCheck, every file is hashed in full, whatever its size or path.
        final List<Item> changed = new ArrayList<Item>();
        long done = 0;
        for (final Item item : files) {
            final File f = new File(root, item.path);
            /* keep проверяем только по наличию */
            final boolean ok = (item.keep && f.isFile())
                    || (f.isFile() && f.length() == item.size && item.sha256.equals(sha256(f)));
            if (!ok) {
                changed.add(item);
                // For an archive part one mismatch is enough, because the archive replaces
                // everything.
                if (archive) return changed;
            }
            // Progress counts mismatched files too, so the bar reaches part.bytes when the scan
            // ends.
            done += item.size;
            if (cb != null)
                cb.onPart(idx, total, part.title, done, part.bytes, "Проверяю установленное");
        }
        return changed;
    }

    /** Хватит ли места на скачивание части с запасом; текст для игрока или null. */
    private static String spaceProblem(File root, Part part, List<Item> files, List<Item> changed) {
        final long free = freeSpace(root);
        // When free space cannot be read, the download is not blocked.
        if (free < 0) return null;
        long need = SPACE_MARGIN;
        // Archive: remaining archive bytes plus the unpacked bytes still missing per file. For
        // example, a 300 MB archive with 100 MB already in .part and 500 MB of files with 200 MB
        // on disk needs 32 + 200 + 300 = 532 MB.
        if (part.archivePath != null) {
            final File tmp = new File(root, part.name + ".zip.part");
            need += Math.max(0, part.archiveSize - (tmp.isFile() ? tmp.length() : 0));
            /* плюс место под распакованные файлы */
            for (final Item item : files) {
                final File f = new File(root, item.path);
                if (item.keep && f.isFile()) continue;
                final long have = f.isFile() ? f.length() : 0;
                need += Math.max(0, item.size - have);
            }
        } else {
            // Per file: expected size minus any partial .part already downloaded; the old file
            // being replaced is not subtracted.
            for (final Item item : changed) {
                final File tmp = new File(root, item.path + ".part");
                final long have = tmp.isFile() ? tmp.length() : 0;
                need += Math.max(0, item.size - have);
            }
        }
        if (free >= need) return null;
        noteFailure(root, "не хватает места: нужно " + need + " байт", part, null, null, 0, null, 0, 0);
        return "Не хватает места на телефоне: для части «" + part.title + "» нужно еще "
                + sizeText(need) + ", свободно " + sizeText(free)
                + ".\nОсвободите место и нажмите «Повторить».";
    }

    /** качает только потерянные или изменённые файлы части, каждый с проверкой по sha256 */
    private static boolean fetchFiles(File root, Part part, List<Item> files, List<Item> changed,
            int idx, int total, Progress cb) {
        // Progress starts at the bytes of files that are already correct: files of 10, 20 and 30
        // MB with only the 20 MB one changed start at 40 MB.
        long done = 0;
        for (final Item item : files) done += item.size;
        for (final Item item : changed) done -= item.size;
        for (final Item item : changed) {
            // Without its own URL, a file is fetched from gamecache/files/<path>, relative to the
            // manifest's directory.
            final String url = absUrl(item.url != null ? item.url : "gamecache/files/" + item.path);
            final File f = new File(root, item.path);
            // Each file downloads into a .part next to its target and replaces it only after its
            // hash matches.
            if (!download(root, item.path, url, new File(f.getPath() + ".part"), f, item.sha256,
                    item.size, idx, total, part, done, cb)) {
                return false;
            }
            done += item.size;
        }
        return true;
    }

    /**
     * Качает архив части, раскладывает его в дерево игры и удаляет. Файлы keep,
     * которые уже лежат на диске, не перезаписываются.
     */
    private static boolean fetchArchive(File root, Part part, List<Item> files,
            int idx, int total, Progress cb) {
        // Same name as in spaceProblem, so a partial archive from an earlier run is resumed and
        // counted.
        final File tmp = new File(root, part.name + ".zip.part");
        final String url = absUrl(part.archivePath);
        // dest is null, so the verified archive stays at tmp for unzip.
        if (!download(root, part.archivePath, url, tmp, null, part.archiveSha,
                part.archiveSize, idx, total, part, 0, cb))
            return false;
        if (cb != null)
            cb.onPart(idx, total, part.title, part.bytes, part.bytes, "Распаковываю");
        final Set<String> skip = new HashSet<String>();
        for (final Item item : files) {
            if (item.keep) skip.add(item.path);
        }
        // Extracted files are not hashed again here; sync records the part's version once this
        // returns true.
        final boolean ok = unzip(tmp, root, skip);
        // The archive is deleted whether unzip succeeded or not, so a retry downloads it again.
        if (!tmp.delete()) logW("архив не удалён: " + tmp);
        return ok;
    }

    /**
     * Одна загрузка в tmp с докачкой по Range и проверкой sha256, до трёх попыток.
     * Готовый файл переносится в dest (если он задан).
     */
    private static boolean download(File root, String name, String url, File tmp, File dest,
            String sha, long size, int idx, int total, Part part, long doneBytes, Progress cb) {
        // Accumulated over all attempts for the failure report.
        long logBytes = 0, logMs = 0;
        Exception lastErr = null;
        // For an archive there is no dest, so the directory that must exist is the one holding
        // tmp.
        File parent = dest != null ? dest.getParentFile() : tmp.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            noteFailure(root, "не создать каталог " + parent, part, name, url, 0, null, 0, 0);
            return false;
        }
        // A 416 retry, a hash mismatch and a dropped connection each use one of the three
        // attempts.
        for (int attempt = 0; attempt < 3; attempt++) {
            long have = tmp.isFile() ? tmp.length() : 0;
            // A .part longer than the expected size is stale and is discarded; with size 0
            // (unknown) both length checks are skipped and any .part is resumed.
            if (size > 0 && have > size) {
                if (!tmp.delete()) {
                    noteFailure(root, "не удалить старый .part", part, name, url, 0, null, 0, 0);
                    return false;
                }
                have = 0;
            }
            // A .part of exactly the expected size is verified and placed without touching the
            // network; if the hash is wrong it is deleted and downloaded again.
            if (size > 0 && have == size) {
                if (sha.equals(sha256(tmp))) return place(root, part, name, tmp, dest);
                if (!tmp.delete()) {
                    noteFailure(root, "битый .part не удалить", part, name, url, 0, null, 0, 0);
                    return false;
                }
                have = 0;
            }
            final long t0 = System.currentTimeMillis();
            long start = have;
            long n = have;
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) new URL(url).openConnection();
                con.setConnectTimeout(TIMEOUT_MS);
                con.setReadTimeout(TIMEOUT_MS);
                if (have > 0) con.setRequestProperty("Range", "bytes=" + have + "-");
                final int code = con.getResponseCode();
                final boolean resumed = code == HttpURLConnection.HTTP_PARTIAL;
                // The server rejected the resume offset, so the .part is deleted and the next
                // attempt downloads the whole file.
                if (code == 416 && have > 0) {
                    lastErr = new IOException("HTTP 416 на Range с " + have);
                    if (tmp.delete()) continue; /* следующая попытка качает целиком */
                    noteFailure(root, "HTTP 416, .part не удалить", part, name, url, code, null,
                            logBytes, logMs);
                    return false;
                }
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    noteFailure(root, "сервер ответил " + code, part, name, url, code, null,
                            logBytes, logMs);
                    return false;
                }
                // A 200 reply to a Range request carries the whole file, so writing restarts at
                // offset 0.
                if (!resumed && have > 0) {
                    /* сервер проигнорировал Range и отдаёт файл с начала */
                    logI("докачка не поддержана, качаем целиком: " + url);
                    have = 0;
                }
                start = have;
                n = have;
                try (InputStream in = con.getInputStream();
                     RandomAccessFile out = new RandomAccessFile(tmp, "rw")) {
                    // Truncates the file to the resume offset, dropping any bytes past it,
                    // including the whole old content when have is reset to 0.
                    out.setLength(have);
                    out.seek(have);
                    final byte[] buf = new byte[BUF];
                    long lastCb = 0;
                    int r;
                    while ((r = in.read(buf)) > 0) {
                        out.write(buf, 0, r);
                        n += r;
                        /* прогресс не чаще чем раз на мегабайт */
                        if (cb != null && n - lastCb >= (1L << 20)) {
                            cb.onPart(idx, total, part.title, doneBytes + n, part.bytes, "Загружаю");
                            lastCb = n;
                        }
                    }
                }
                logBytes += n - start;
                logMs += System.currentTimeMillis() - t0;
                // The hash is always computed over the whole .part, resumed bytes included.
                if (sha.equals(sha256(tmp))) {
                    if (cb != null)
                        cb.onPart(idx, total, part.title, doneBytes + tmp.length(), part.bytes,
                                "Загружаю");
                    return place(root, part, name, tmp, dest);
                }
                /* хеш не сошёлся - качаем файл заново с нуля */
                logE(url + ": хеш не совпал, качаем заново");
                if (!tmp.delete()) {
                    noteFailure(root, "хеш не совпал, .part не удалить", part, name, url, 0, null,
                            logBytes, logMs);
                    return false;
                }
                // Cleared so the final message reflects only the last attempt: a connection error
                // there gives the drop text, a hash failure gives the mismatch text.
                lastErr = null;
            } catch (Exception e) {
                logBytes += n - start;
                logMs += System.currentTimeMillis() - t0;
                lastErr = e;
                logW(url + ": обрыв (" + e + "), попытка " + (attempt + 1));
            } finally {
                // Disconnects on every path, including the continue after a 416.
                if (con != null) con.disconnect();
            }
        }
        // Reached only after three attempts, none of which produced a matching file.
        noteFailure(root, lastErr != null ? "три обрыва подряд" : "хеш не совпал три раза",
                part, name, url, 0, lastErr, logBytes, logMs);
        return false;
    }

    /** переносит проверенный tmp на место dest; без dest ничего не делает */
    private static boolean place(File root, Part part, String name, File tmp, File dest) {
        // With no dest the verified file stays where it is; fetchArchive relies on this.
        if (dest == null) return true;
        // The old file is removed first and the verified tmp is then renamed to its path.
        if (dest.exists() && !dest.delete()) {
            noteFailure(root, "не заменить старый файл", part, name, null, 0, null, 0, 0);
            return false;
        }
        if (!tmp.renameTo(dest)) {
            noteFailure(root, "не переименовать .part", part, name, null, 0, null, 0, 0);
            return false;
        }
        return true;
    }

    /**
     * Раскладывает архив в root. Имена записей принимаются только относительные и
     * без выхода за пределы root. Записи из skip, уже лежащие на диске, не
     * перезаписываются.
     */
    static boolean unzip(File archive, File root, Set<String> skip) {
        InputStream in = null;
        try {
            in = new FileInputStream(archive);
            final ZipInputStream zin = new ZipInputStream(in);
            final String rootPath = root.getCanonicalPath();
            final byte[] buf = new byte[BUF];
            // Directory entries are skipped, because parent directories are created per file when
            // needed.
            for (ZipEntry entry; (entry = zin.getNextEntry()) != null; ) {
                if (entry.isDirectory()) continue;
                // Entry names pass the same checks as list paths; one bad entry stops extraction,
                // and files written before it stay on disk.
                final File out = safeChild(root, rootPath, entry.getName());
                if (out == null) {
                    noteFailure(root, "путь за пределами каталога в архиве " + archive.getName(),
                            null, entry.getName(), null, 0, null, 0, 0);
                    logE("путь за пределами каталога: " + entry.getName());
                    return false;
                }
                // A keep entry is skipped only if the file already exists; a missing keep file is
                // extracted.
                if (skip.contains(entry.getName()) && out.isFile()) {
                    zin.closeEntry();
                    continue;
                }
                final File parent = out.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    noteFailure(root, "не создать каталог " + parent, null, entry.getName(),
                            null, 0, null, 0, 0);
                    return false;
                }
                // Any existing file at that path is overwritten.
                try (OutputStream os = new FileOutputStream(out)) {
                    int r;
                    while ((r = zin.read(buf)) > 0) os.write(buf, 0, r);
                }
                zin.closeEntry();
            }
        } catch (Exception e) {
            noteFailure(root, "распаковка не удалась", null, archive.getName(), null, 0, e, 0, 0);
            logE("распаковка не удалась: " + e);
            return false;
        } finally {
            if (in != null) try {
                in.close();
            } catch (IOException ignore) {
            }
        }
        return true;
    }

    /** Файл по относительному пути внутри root или null, если путь недопустим или выходит за root. */
    static File safeChild(File root, String rootCanonical, String name) {
        // Rejects empty or overlong names, absolute paths, backslashes, colons and NUL characters.
        if (name == null || name.isEmpty() || name.length() > 512) return null;
        if (name.startsWith("/") || name.indexOf('\\') >= 0 || name.indexOf(':') >= 0) return null;
        if (name.indexOf('\0') >= 0) return null;
        // The -1 limit keeps trailing empty segments, so "a/", "a//b", "./x" and "../x" are all
        // rejected.
        for (final String part : name.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) return null;
        }
        final File out = new File(root, name);
        try {
            // The canonical-path comparison also catches links that lead outside the root.
            return inside(rootCanonical, out.getCanonicalPath()) ? out : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Convenience form that computes the root's canonical path itself.
     */
    static File safeChild(File root, String name) {
        try {
            return safeChild(root, root.getCanonicalPath(), name);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The appended separator keeps "/data/app2" from counting as inside "/data/app", and the
     * length check rejects the root itself.
     */
    static boolean inside(String rootCanonical, String fileCanonical) {
        final String sep = rootCanonical.endsWith(File.separator) ? rootCanonical
                : rootCanonical + File.separator;
        return fileCanonical.startsWith(sep) && fileCanonical.length() > sep.length();
    }

    /** Запоминает подробности последнего сбоя для lastFailure() и пишет их в лог. */
    private static void noteFailure(File root, String what, Part part, String file, String url,
            int code, Throwable err, long bytes, long spentMs) {
        // Builds a multi-line text with only the fields that were given, then adds free space; it
        // replaces lastFailure rather than appending to it.
        final StringBuilder sb = new StringBuilder();
        sb.append("что: ").append(what);
        if (part != null) sb.append("\nчасть: ").append(part.name);
        if (file != null) sb.append("\nфайл: ").append(file);
        if (url != null) sb.append("\nадрес: ").append(url);
        if (code != 0) sb.append("\nHTTP: ").append(code);
        if (err != null) sb.append("\nисключение: ").append(err);
        // The rate is bytes*1000/ms/1024 in KB/s: 2,097,152 bytes in 1000 ms gives 2048 KB/s.
        if (spentMs > 0) {
            sb.append("\nпринято: ").append(bytes).append(" байт за ").append(spentMs)
                    .append(" мс (").append(bytes * 1000 / spentMs / 1024).append(" КБ/с)");
        } else if (bytes > 0) {
            sb.append("\nпринято: ").append(bytes).append(" байт");
        }
        final long free = freeSpace(root);
        sb.append("\nсвободно: ").append(free < 0 ? "?" : sizeText(free));
        lastFailure = sb.toString();
        logE(lastFailure.replace('\n', ' '));
    }

    /** Отчёт о сбое установки через CrashReporter, с указанием свободного места. */
    private static void report(Context ctx, File root, String title, String details) {
        // Free space is appended because many install failures concern storage.
        final long free = freeSpace(root);
        final String body = details + "\nсвободно: " + (free < 0 ? "?" : sizeText(free));
        try {
            // Errors from CrashReporter are swallowed and only logged, so a failed report never
            // stops a check or a download.
            CrashReporter.report(ctx.getApplicationContext(), "setup", title, body);
        } catch (Throwable t) {
            logW("отчёт не записан: " + t);
        }
    }

    /**
     * Returns -1 on any failure, and every caller treats that as unknown.
     */
    private static long freeSpace(File root) {
        try {
            final StatFs fs = new StatFs(root.getAbsolutePath());
            return fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * 1 GiB or more prints one decimal in GB; anything smaller is rounded up to whole MB, so 1
     * byte shows as 1 МБ and 1.5 GiB as 1.5 ГБ.
     */
    private static String sizeText(long bytes) {
        return bytes >= (1L << 30)
                ? String.format(Locale.US, "%.1f ГБ", bytes / (double) (1L << 30))
                : ((bytes + (1L << 20) - 1) >> 20) + " МБ";
    }

    /** версии установленных частей, name -> sha256 части */
    private static Map<String, String> readState(File root) {
        // A missing or unreadable file gives an empty map, which means nothing is installed; if
        // reading fails midway, entries read so far are kept.
        final Map<String, String> map = new HashMap<String, String>();
        final JSONObject json = readJson(new File(root, STATE_FILE));
        if (json == null) return map;
        try {
            for (final Iterator<String> it = json.keys(); it.hasNext(); ) {
                final String name = it.next();
                map.put(name, json.getString(name));
            }
        } catch (Exception e) {
            logW("состояние частей не прочитано: " + e);
        }
        return map;
    }

    /**
     * Rewrites the whole file; failures are only logged, so on-disk state can lag behind the map.
     */
    private static void writeState(File root, Map<String, String> map) {
        try {
            final JSONObject json = new JSONObject();
            for (final Map.Entry<String, String> e : map.entrySet()) json.put(e.getKey(), e.getValue());
            writeText(new File(root, STATE_FILE), json.toString());
        } catch (Exception e) {
            logW("состояние частей не записано: " + e);
        }
    }

    private static File localFile(File root, String name) {
        return new File(new File(root, LOCAL_DIR), name);
    }

    /**
     * Writes to .tmp, deletes the old file, then renames; errors are only logged, and callers
     * carry on.
     */
    private static void saveLocal(File root, String name, JSONObject json) {
        final File f = localFile(root, name);
        final File parent = f.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            logW("не создать " + parent);
            return;
        }
        try {
            final File tmp = new File(f.getPath() + ".tmp");
            writeText(tmp, json.toString());
            if (f.exists() && !f.delete()) logW("не заменить " + f);
            if (!tmp.renameTo(f)) logW("не переименовать " + tmp);
        } catch (Exception e) {
            logW(name + " не записан: " + e);
        }
    }

    /**
     * Returns null both for a missing file and for content that does not parse.
     */
    private static JSONObject readJson(File file) {
        if (!file.isFile()) return null;
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final InputStream in = new FileInputStream(file);
            try {
                copy(in, bos);
            } finally {
                in.close();
            }
            return new JSONObject(bos.toString("UTF-8"));
        } catch (Exception e) {
            logW(file.getName() + " не прочитан: " + e);
            return null;
        }
    }

    private static void writeText(File file, String text) throws IOException {
        final OutputStream os = new FileOutputStream(file);
        try {
            os.write(text.getBytes("UTF-8"));
        } finally {
            os.close();
        }
    }

    /**
     * Reads at most max bytes; on error it returns a text in parentheses rather than null, so
     * callers can compare and concatenate without checks.
     */
    private static String readSmall(File file, int max) {
        try {
            final byte[] buf = new byte[(int) Math.min(file.length(), max)];
            final RandomAccessFile in = new RandomAccessFile(file, "r");
            try {
                in.readFully(buf);
            } finally {
                in.close();
            }
            return new String(buf, "UTF-8");
        } catch (Exception e) {
            return "(не прочитан: " + e + ")";
        }
    }

    /** JSON по адресу; при ошибке null, а причина остаётся в lastFetchError. */
    private static JSONObject fetchJson(String url) {
        // Reset first so a successful call leaves no stale reason; only HTTP 200 is accepted.
        lastFetchError = "";
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            final int code = con.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                lastFetchError = "HTTP " + code;
                return null;
            }
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            copy(con.getInputStream(), bos);
            return new JSONObject(bos.toString("UTF-8"));
        } catch (Exception e) {
            lastFetchError = String.valueOf(e);
            logI(url + " не получен: " + e);
            return null;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    /** sha256 файла в hex; пустая строка, если прочитать не удалось */
    static String sha256(File file) {
        // Lowercase hex with two digits per byte; any error yields the empty string.
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            final InputStream in = new FileInputStream(file);
            try {
                final byte[] buf = new byte[BUF];
                int r;
                while ((r = in.read(buf)) > 0) md.update(buf, 0, r);
            } finally {
                in.close();
            }
            final StringBuilder sb = new StringBuilder();
            for (final byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        final byte[] buf = new byte[BUF];
        int r;
        while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
    }

    /**
     * Any Throwable from Log is swallowed, so logging itself can never abort a check or a
     * download; the same holds for logW and logE.
     */
    private static void logI(String msg) {
        try {
            Log.i(TAG, msg);
        } catch (Throwable ignore) {
        }
    }

    private static void logW(String msg) {
        try {
            Log.w(TAG, msg);
        } catch (Throwable ignore) {
        }
    }

    private static void logE(String msg) {
        try {
            Log.e(TAG, msg);
        } catch (Throwable ignore) {
        }
    }

    /**
     * The multi-line text from the last noteFailure; sync clears it at the start, while
     * pendingParts and plan may also overwrite it.
     */
    public static String lastFailure() {
        return lastFailure;
    }

    /** Часть, как она описана в cache.json */
    private static final class Part {
        /**
         * Set only for archive parts, relative or absolute; archiveSha and archiveSize describe
         * the archive file itself and are used by download.
         */
        String archivePath;
        String archiveSha;
        long archiveSize;
        /**
         * Declared total size, used only for progress and the onDone sum.
         */
        long bytes;
        String filesUrl;
        boolean hasVariants;
        String name;
        /**
         * Digest of the file list for the chosen variant, and the version key stored in
         * .parts.json.
         */
        String sha256;
        String title;
        /** выбранный вариант текстур, если он подменил описание части */
        String variant;
    }

    /**
     * Что выучено о файлах при проверках: repaired - перекачанные после расхождения,
     * patched - проверяемые дальше только по наличию. Сбрасывается при смене манифеста.
     */
    private static final class Guard {
        /**
         * repaired holds paths that failed once and prompted a refetch; patched holds paths that
         * failed again and are now checked only for presence. Both persist in guard.json under the
         * manifest id.
         */
        final Set<String> repaired = new HashSet<String>();
        final Set<String> patched = new HashSet<String>();
        String manifest = "";

        /**
         * A stale file with a different manifest id yields an empty guard; it is overwritten only
         * if it still held learned sets, so an empty stale file is left as is.
         */
        static Guard load(File root, String manifest) {
            final Guard guard = new Guard();
            guard.manifest = manifest;
            final JSONObject json = readJson(localFile(root, "guard.json"));
            if (json == null) return guard;
            if (!manifest.equals(json.optString("manifest", ""))) {
                if (json.optJSONArray("patched") != null || json.optJSONArray("repaired") != null) {
                    logI("манифест сменился — выученное guard.json сброшено");
                    guard.save(root);
                }
                return guard;
            }
            readSet(json.optJSONArray("repaired"), guard.repaired);
            readSet(json.optJSONArray("patched"), guard.patched);
            return guard;
        }

        /**
         * Saved after every change to the sets, so what was learned survives a crash between
         * launches.
         */
        void save(File root) {
            try {
                final JSONObject json = new JSONObject();
                json.put("manifest", manifest);
                json.put("repaired", new JSONArray(repaired));
                json.put("patched", new JSONArray(patched));
                saveLocal(root, "guard.json", json);
            } catch (Exception e) {
                logW("guard.json не записан: " + e);
            }
        }

        /**
         * Skips entries that are absent, null or empty, so malformed arrays do not add empty
         * paths.
         */
        private static void readSet(JSONArray arr, Set<String> into) {
            if (arr == null) return;
            for (int i = 0; i < arr.length(); i++) {
                final String v = arr.optString(i, null);
                if (v != null && !v.isEmpty()) into.add(v);
            }
        }
    }

    /** Один непорядок: путь + короткое описание. */
    private static final class Problem {
        final String path;
        final String what;
        /**
         * True only for an absent file; checkInstalled never demotes such a path to presence-only.
         */
        final boolean missing;

        Problem(String path, String what) {
            this(path, what, false);
        }

        Problem(String path, String what, boolean missing) {
            this.path = path;
            this.what = what;
            this.missing = missing;
        }

        @Override
        public String toString() {
            // This path-and-reason form is what appears in logs, reports and offlineProblem's
            // text.
            return path + ": " + what;
        }
    }

}
