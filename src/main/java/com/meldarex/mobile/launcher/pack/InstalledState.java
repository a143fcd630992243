/*
 * Records which pack version, GPU class and file list (path and size) are in the install folder,
 * stored there as a JSON file. write serializes through MiniJson to a temporary file, syncs it and
 * moves it over the old one. read rebuilds the object, or returns null on any missing or malformed
 * field. isUpToDate compares a read state with the wanted version and GPU and stats each listed
 * file.
 */
package com.meldarex.mobile.launcher.pack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class InstalledState {

    public static final String FILE_NAME = "installed.json";

    public static final class Entry {
        public final String path;
        public final long size;
        public Entry(String path, long size) { this.path = path; this.size = size; }
    }

    public final String version;
    public final int gpu;                 // classe de GPU instalada
    public final List<Entry> files;

    public InstalledState(String version, int gpu, List<Entry> files) {
        this.version = version;
        this.gpu = gpu;
        this.files = files;
    }

    /** Grava o estado de forma atômica (tmp → fsync → rename). */
    public static void write(File installDir, InstalledState state) throws IOException {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("format", Long.valueOf(1));
        root.put("version", state.version);
        root.put("gpu", Long.valueOf(state.gpu));
        List<Object> files = new ArrayList<>();
        for (Entry e : state.files) {
            Map<String, Object> it = new LinkedHashMap<>();
            it.put("path", e.path);
            it.put("size", Long.valueOf(e.size));
            files.add(it);
        }
        root.put("files", files);
        // The temporary file sits in the same folder as the target. A failure before the move
        // leaves any earlier installed.json untouched.
        File tmp = new File(installDir, FILE_NAME + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(MiniJson.write(root).getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        Files.move(tmp.toPath(), new File(installDir, FILE_NAME).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    /** Lê o estado; null se ausente ou malformado. */
    public static InstalledState read(File installDir) {
        File f = new File(installDir, FILE_NAME);
        if (!f.isFile()) return null;
        try {
            String json = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            Object parsed = MiniJson.parse(json);
            Map<String, Object> root = MiniJson.asMap(parsed);
            if (root == null) return null;
            String version = MiniJson.str(root, "version");
            if (version == null) return null;
            List<Object> filesArr = MiniJson.asList(root.get("files"));
            if (filesArr == null) return null;
            List<Entry> files = new ArrayList<>();
            for (Object o : filesArr) {
                Map<String, Object> it = MiniJson.asMap(o);
                // One bad entry rejects the whole state instead of dropping only that entry, so a
                // partial list is never returned.
                if (it == null) return null;
                String path = MiniJson.str(it, "path");
                // Size defaults to -1 when absent, so a missing size fails the size < 0 check
                // below.
                long size = MiniJson.lng(it, "size", -1);
                if (path == null || size < 0) return null;
                files.add(new Entry(path, size));
            }
            // A missing gpu reads as -1, which makes isUpToDate fail for any requested class other
            // than -1.
            int gpu = (int) MiniJson.lng(root, "gpu", -1);
            return new InstalledState(version, gpu, files);
        } catch (IOException | PackException e) {
            return null;
        }
    }

    /**
     * True se a versão E a classe de GPU batem E todos os arquivos listados têm o tamanho
     * esperado (checagem rápida por stat()). Uma GPU diferente ou um installed.json
     * sem o campo gpu = NÃO em dia.
     */
    public static boolean isUpToDate(File installDir, String version, int gpu) {
        InstalledState st = read(installDir);
        if (st == null || version == null || !version.equals(st.version)) return false;
        if (st.gpu != gpu) return false;
        // An empty file list counts as not installed rather than as trivially complete.
        if (st.files.isEmpty()) return false;
        for (Entry e : st.files) {
            try {
                // A path that resolveInside refuses with PackException counts as not up to date,
                // like a missing file or a size mismatch (for example, 1024 expected and 1000 on
                // disk).
                File f = PathSafety.resolveInside(installDir, e.path);
                if (!f.isFile() || f.length() != e.size) return false;
            } catch (PackException bad) {
                return false;
            }
        }
        return true;
    }
}
