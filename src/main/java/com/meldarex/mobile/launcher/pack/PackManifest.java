/*
 * Turns the manifest bytes, read as UTF-8, into an ordered map of checked file items and can add
 * up their declared sizes. parse asks MiniJson for a root object and its "files" list. Each item's
 * path is checked by PathSafety.validateRelative, its size must be zero or more, and its optional
 * sha256 must pass Hex.isSha256. Paths that repeat exactly or differ only in case are refused. Any
 * failure throws PackException, so parse never returns a half-built manifest.
 */
package com.meldarex.mobile.launcher.pack;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Manifesto embutido no pacote ({@code .pack_manifest.json}): lista de
 * arquivos com caminho, tamanho e sha256 opcional.
 */
public final class PackManifest {

    public static final String ENTRY_NAME = ".pack_manifest.json";
    /** Teto do próprio arquivo manifesto (16 MB). */
    public static final int MAX_BYTES = 16 * 1024 * 1024;

    public static final class Item {
        public final String path;      // caminho relativo validado
        public final long size;
        public final String sha256;    // lowercase hex ou null

        Item(String path, long size, String sha256) {
            this.path = path;
            this.size = size;
            this.sha256 = sha256;
        }
    }

    public final String name;
    /**
     * Keyed by the validated path; the LinkedHashMap keeps the items in manifest order.
     */
    public final Map<String, Item> files = new LinkedHashMap<String, Item>();

    private PackManifest(String name) { this.name = name; }

    public static PackManifest parse(byte[] data) throws PackException {
        Map<String, Object> root = MiniJson.asMap(
                MiniJson.parse(new String(data, StandardCharsets.UTF_8)));
        if (root == null) throw new PackException("manifest do pacote invalido");

        PackManifest manifest = new PackManifest(MiniJson.str(root, "name"));
        List<Object> files = MiniJson.asList(root.get("files"));
        if (files == null) throw new PackException("manifest do pacote sem \"files\"");
        // Bloqueia dois itens distintos que apontam para o mesmo arquivo usando
        // variações de caixa.
        Map<String, String> lowercasePaths = new LinkedHashMap<String, String>();

        for (Object raw : files) {
            Map<String, Object> entry = MiniJson.asMap(raw);
            if (entry == null) throw new PackException("item de manifest invalido");
            String path = PathSafety.validateRelative(MiniJson.str(entry, "path"));
            // With -1 as the fallback passed in, an item for which lng yields no size fails the
            // check below.
            long size = MiniJson.lng(entry, "size", -1L);
            if (size < 0) throw new PackException("tamanho invalido no manifest: " + path);
            String sha = MiniJson.str(entry, "sha256");
            if (sha != null && !Hex.isSha256(sha))
                throw new PackException("sha256 invalido no manifest: " + path);
            if (manifest.files.containsKey(path))
                throw new PackException("caminho repetido no manifest: " + path);
            String lowerPath = path.toLowerCase(java.util.Locale.ROOT);
            // For example, "Data/a.bin" after "data/A.bin" lowers to the same key "data/a.bin" and
            // is refused.
            if (lowercasePaths.containsKey(lowerPath))
                throw new PackException("caminhos que diferem so pela caixa no manifest: "
                        + path + " / " + lowercasePaths.get(lowerPath));
            lowercasePaths.put(lowerPath, path);
            // The hash is stored in lowercase, so later comparisons need not care about case.
            manifest.files.put(path, new Item(path, size,
                    sha == null ? null : sha.toLowerCase(java.util.Locale.ROOT)));
        }
        return manifest;
    }

    /**
     * Adds the declared size of every item, and gives zero when the list is empty.
     */
    public long totalBytes() {
        long total = 0;
        for (Item item : files.values()) total += item.size;
        return total;
    }
}
