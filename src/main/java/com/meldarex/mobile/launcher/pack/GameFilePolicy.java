/*
 * Classifies relative game paths. The updater's own folders and state file are always protected,
 * while a fixed list of locally generated files and junk basenames is protected only while the
 * volatile switch is on. It also maps paths to a GPU texture class by name substrings and decides
 * which assets a device installs. Each check lowercases the path with the root locale first, so
 * matching ignores case.
 */
package com.meldarex.mobile.launcher.pack;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class GameFilePolicy {
    public static final String DIR_STAGING = ".staging";
    public static final String DIR_BACKUP = ".backup";
    public static final String DIR_DOWNLOADS = ".downloads";

    /** Arquivos locais que a instalação não sobrescreve (enquanto protectGenerated estiver ligado). */
    private static final Set<String> PROTECTED_PATHS = new HashSet<>(Arrays.asList(
            "lista.txt",
            "files.json",
            "cinfo.bin",
            "models/minfo.bin",
            "samp/cinfo.sig",
            "samp/col_index.txt",
            "samp/favorites.json",
            "samp/svlog.txt",
            "samp/sampvoice/svconfig.ini",
            "settings.ini",
            "samp/settings.ini",
            "samp_log.txt",
            "gta_sa.set",
            "gtasatelem.set",
            // Meta interno do próprio updater
            InstalledState.FILE_NAME
    ));

    private static final Set<String> JUNK_BASENAMES = new HashSet<>(Arrays.asList(
            ".ds_store", "thumbs.db", "desktop.ini", ".htaccess"));

    /**
     * Volatile, so a change made by setProtectGenerated on one thread is seen by isProtected on
     * other threads. It starts on.
     */
    private static volatile boolean protectGenerated = true;

    private GameFilePolicy() {}

    /**
     * A null path counts as internal, so callers skip it. The prefixes include the slash, so a
     * bare folder name such as .staging is not matched.
     */
    public static boolean isInternal(String path) {
        if (path == null) return true;
        String lower = path.toLowerCase(Locale.ROOT);
        if (lower.equals(InstalledState.FILE_NAME)) return true;
        return lower.startsWith(DIR_STAGING + "/")
                || lower.startsWith(DIR_BACKUP + "/")
                || lower.startsWith(DIR_DOWNLOADS + "/");
    }

    public static boolean isGenerated(String path) {
        if (path == null) return true;
        String lower = path.toLowerCase(Locale.ROOT);
        if (PROTECTED_PATHS.contains(lower)) return true;
        // Only the last segment is compared with the junk names, so samp/Thumbs.db matches
        // thumbs.db.
        int slash = lower.lastIndexOf('/');
        String base = slash >= 0 ? lower.substring(slash + 1) : lower;
        return JUNK_BASENAMES.contains(base);
    }

    public static boolean isProtected(String path) {
        return isInternal(path) || (protectGenerated && isGenerated(path));
    }


    public static int gpuOf(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        // Order matters here: a name containing samp, player or menu is class 0 even if it also
        // carries .dxt., so menu.dxt.txd stays shared by all devices.
        if (p.contains("samp") || p.contains("player") || p.contains("menu")) return 0;
        if (p.contains(".dxt.")) return 1;
        if (p.contains(".etc.")) return 2;
        if (p.contains(".pvr.")) return 3;
        return 0;
    }

    /** True se deve entrar na instalação: assets independentes de GPU, ou só os da sua GPU. */
    public static boolean wantedForDevice(String path, int gpu) {
        int packGpu = gpuOf(path);
        return packGpu == 0 || packGpu == gpu;
    }

    /** Nome do pack de textura correspondente a uma classe de GPU. */
    public static String packNameForGpu(int gpu) {
        switch (gpu) {
            case 1: return "gpu_dxt";
            case 2: return "gpu_etc";
            case 3: return "gpu_pvr";
            default: return "core";
        }
    }

    /** Liga/desliga o escudo genérico (lista.txt/files.json/cinfo/minfo/settings). */
    public static void setProtectGenerated(boolean protectGenerated) {
        GameFilePolicy.protectGenerated = protectGenerated;
    }
}
