package com.meldarex.mobile.launcher;

import android.util.Log;

import java.io.File;

/**
 * Приводит наборы текстур в папке {@code texdb} к одному запрошенному формату:
 * недостающие части переименовываются из копий в другом формате.
 */
final class TexdbFormat {
    private static final String TAG = "CRMP-Texdb";

    /** форматы в порядке перебора при поиске замены */
    private static final String[] KNOWN = { "dxt", "etc", "pvr", "unc", "360", "ps3" };
    /** у каждого набора три части */
    private static final String[] PARTS = { "dat", "toc", "tmb" };

    private TexdbFormat() { }

    /**
     * Для каждой базы в {@code texdb} проверяет файлы {@code <база>.<формат>.<часть>};
     * если файла нет, переименовывает в него первую найденную копию из другого формата.
     *
     * @param root    корень хранилища данных
     * @param format  запрошенный формат, например `dxt`
     * @return краткая сводка для экрана
     */
    static String apply(File root, String format) {
        // Without a storage root there is nothing to scan, so only a short message is returned.
        if (root == null) return "нет доступа к данным";
        File texdb = new File(root, "texdb");
        // listFiles returns null when texdb is absent, not a directory or unreadable. An empty
        // folder gives an empty array and a summary with zero bases.
        File[] configs = texdb.listFiles();
        if (configs == null) {
            Log.w(TAG, "texdb не найден: " + texdb);
            return "texdb НЕ НАЙДЕН (" + texdb.getAbsolutePath() + ")";
        }

        int bases = 0, present = 0, renamed = 0, missing = 0;
        for (File dir : configs) {
            // Only subdirectories count as bases, and the directory name is reused as the
            // file-name prefix.
            if (!dir.isDirectory()) continue;
            String base = dir.getName();
            ++bases;
            for (String part : PARTS) {
                File want = new File(dir, base + "." + format + "." + part);
                if (want.exists()) { ++present; continue; }

                File source = null;
                // The first hit in KNOWN order wins. For example, with dxt requested and both etc
                // and pvr present, the etc copy is renamed and the pvr copy stays.
                for (String other : KNOWN) {
                    if (other.equals(format)) continue;
                    File candidate = new File(dir, base + "." + other + "." + part);
                    if (candidate.exists()) { source = candidate; break; }
                }
                if (source == null) { ++missing; continue; }
                // This moves the file, so the source format loses that part.
                if (source.renameTo(want)) {
                    ++renamed; ++present;
                    Log.i(TAG, source.getName() + " -> " + want.getName());
                } else {
                    // A failed rename is counted neither in present nor in missing.
                    Log.e(TAG, "не удалось переименовать " + source);
                }
            }
        }
        String summary = "баз " + bases
                + ", файлов ." + format + ": " + present
                + " (переименовано " + renamed + ", отсутствует " + missing + ")";
        Log.i(TAG, summary);
        return summary;
    }
}
