package com.meldarex.mobile.launcher.pack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class SampList {

    public static final String PREFIX = "SAMP/";

    /**
     * Arquivos que o SA-MP sobrescreve durante o uso (configuracao, favoritos, logs,
     * cache). Comparados em minusculas.
     */
    private static final Set<String> VOLATILE = new HashSet<>(Arrays.asList(
            "samp/settings.ini",
            "samp/favorites.json",
            "samp/svlog.txt",
            "samp/cinfo.sig",
            "samp/col_index.txt",
            "samp/sampvoice/svconfig.ini"
    ));

    /**
     * Controla a politica de restauracao dos arquivos volateis (as entradas de
     * {@link #VOLATILE}). Com {@code true} (padrao) eles so sao restaurados quando
     * estao <b>ausentes</b>. Com {@code false} sao tratados como qualquer outro
     * arquivo (size+sha256).
     */
    public static volatile boolean restoreVolatileOnlyIfMissing = true;

    public static final class Entry {
        /** caminho canonico relativo "SAMP/...". */
        public final String path;
        public final long size;
        /** sha256 em minusculas; pode ser vazio. */
        public final String sha256;

        Entry(String path, long size, String sha256) {
            this.path = path;
            this.size = size;
            this.sha256 = sha256;
        }
    }

    public final List<Entry> files;
    /** pastas que devem existir (relativas, canonicas "SAMP/..."). */
    public final List<String> dirs;

    private SampList(List<Entry> files, List<String> dirs) {
        this.files = files;
        this.dirs = dirs;
    }

    /**
     * Garante que todas as pastas do manifesto existem, criando-as.
     *
     * @return quantas pastas acabaram de ser criadas
     */
    public int ensureDirs(File perfil) {
        int created = 0;
        for (String d : dirs) {
            try {
                // Entries that resolveInside rejects are skipped without being counted.
                File f = PathSafety.resolveInside(perfil, d);
                if (f.isDirectory()) continue;
                if (f.exists()) continue; // existe como arquivo: nao mexe
                // mkdirs() returns false if the folder appeared meanwhile. The isDirectory()
                // recheck still counts it as created.
                if (f.mkdirs() || f.isDirectory()) created++;
            } catch (PackException ignored) {
            }
        }
        return created;
    }

    public static boolean isSampPath(String relPath) {
        // The prefix match ignores case and includes the slash, so "samp/x" passes while "SAMPX/x"
        // and a bare "SAMP" do not.
        return relPath != null && relPath.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
    }

    /** {@code true} se o arquivo e um dos arquivos volateis do SA-MP. */
    public static boolean isVolatile(String relPath) {
        // Locale.ROOT keeps lowercasing independent of the device locale.
        return relPath != null && VOLATILE.contains(relPath.toLowerCase(java.util.Locale.ROOT));
    }

    public static SampList parse(String jsonText) throws PackException {
        Map<String, Object> root = MiniJson.asMap(MiniJson.parse(jsonText));
        if (root == null) throw new PackException("samp.json nao e um objeto JSON");
        List<Object> arr = MiniJson.asList(root.get("files"));
        if (arr == null) throw new PackException("samp.json sem \"files\"");

        List<Entry> files = new ArrayList<>();
        // caminho -> original (para detectar colisoes, inclusive so por caixa)
        Map<String, String> seen = new HashMap<>();
        for (Object o : arr) {
            Map<String, Object> m = MiniJson.asMap(o);
            if (m == null) throw new PackException("item de samp.json invalido");
            String p = PathSafety.validateRelative(MiniJson.str(m, "path"));
            if (!isSampPath(p)) throw new PackException("samp.json: caminho fora de SAMP/: " + p);
            // The default of -1 makes an entry with no size fail. A size of 0 is accepted.
            long size = MiniJson.lng(m, "size", -1);
            if (size < 0) throw new PackException("samp.json: tamanho invalido: " + p);
            String sha = MiniJson.str(m, "sha256");
            if (sha != null && !sha.isEmpty() && !Hex.isSha256(sha))
                throw new PackException("samp.json: sha256 invalido: " + p);
            // case-insensitive: em filesystems com caixa insensivel (sdcard), "SAMP/x" e
            // "samp/X" sao o MESMO arquivo.
            String key = p.toLowerCase(java.util.Locale.ROOT);
            // Keys are lowercased, so "SAMP/a.txt" and "samp/A.TXT" count as the same path and the
            // second one is rejected.
            if (seen.containsKey(key))
                throw new PackException("samp.json: caminho repetido (ou so difere pela caixa): " + p);
            seen.put(key, p);
            // A missing sha256 is stored as "" and never as null. whyNeeded relies on this,
            // testing only isEmpty() before it hashes. Stored hashes are lowercase so they match
            // sha256() output.
            files.add(new Entry(p, size, sha == null ? "" : sha.toLowerCase(java.util.Locale.ROOT)));
        }

        // "dirs" e OPCIONAL. Quando ausente, ensureDirs simplesmente nada faz.
        List<String> dirs = new ArrayList<>();
        List<Object> darr = MiniJson.asList(root.get("dirs"));
        if (darr != null) {
            for (Object o : darr) {
                if (!(o instanceof String)) throw new PackException("samp.json: item de \"dirs\" invalido");
                String p = PathSafety.validateRelative((String) o);
                if (!isSampPath(p)) throw new PackException("samp.json: pasta fora de SAMP/: " + p);
                dirs.add(p);
            }
        }
        return new SampList(files, dirs);
    }

    /**
     * Explica POR QUE o arquivo e considerado ausente/corrompido (ou {@code null} se esta OK).
     *
     * O tamanho e sempre comparado; o sha256 so quando {@code hasher} e verdadeiro e o
     * manifesto traz o hash. Arquivos volateis ({@link #isVolatile}) so sao checados pela
     * presenca enquanto {@link #restoreVolatileOnlyIfMissing} for {@code true}.
     */
    public static String whyNeeded(File perfil, Entry e, boolean hasher) {
        final File f;
        try {
            // A path that resolveInside refuses becomes a reason string instead of an exception,
            // so one bad entry does not stop the check of the others.
            f = PathSafety.resolveInside(perfil, e.path);
        } catch (PackException x) {
            return "caminho invalido";
        }
        if (!f.isFile()) return "ausente";
        // Presence is checked first, so a missing volatile file is still reported as "ausente".
        // Only a present one skips the size and hash checks while the flag is true.
        if (restoreVolatileOnlyIfMissing && isVolatile(e.path)) return null;
        // Size is compared before hashing, so a file of the wrong length is never read in full.
        if (f.length() != e.size) return "tamanho " + f.length() + " != " + e.size;
        if (hasher && !e.sha256.isEmpty()) {
            String got = sha256(f);
            // A null hash means the read failed and is treated as a mismatch, never as a match.
            if (got == null || !got.equals(e.sha256)) return "sha256 diferente";
        }
        return null;
    }

    public static String sha256(File f) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            FileInputStream in = new FileInputStream(f);
            try {
                byte[] buf = new byte[256 * 1024];
                int r;
                while ((r = in.read(buf)) > 0) md.update(buf, 0, r);
            } finally {
                in.close();
            }
            StringBuilder sb = new StringBuilder(64);
            // 32 digest bytes become 64 lowercase hex characters.
            for (byte b : md.digest()) sb.append(String.format(java.util.Locale.ROOT, "%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // hash null = verificacao falhou, nunca prova de integridade.
            return null;
        }
    }
}
