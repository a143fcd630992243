/*
 * Extracts a pack zip into a staging directory, checking the archive at every step. extract first
 * parses the central directory by hand through readCentralDirectory and rejects exact or case-only
 * duplicate names. It then opens the same file with ZipFile, reads and parses .pack_manifest.json,
 * and streams each regular entry to disk, checking its size, CRC32 and SHA-256 against the raw
 * directory, ZipFile's entry and the manifest. Paths that GameFilePolicy marks as protected are
 * skipped and recorded. A final pass requires every unprotected manifest path to have been
 * extracted, and any failure surfaces as a PackException.
 */
package com.meldarex.mobile.launcher.pack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Extrai um {@code .zip} restrito para a pasta staging com todas as
 * validações anti-abuso. O zip NUNCA é confiado:
 *
 * <ul>
 *   <li>entradas devem existir no {@code manifest.files} (e os do manifest
 *       não protegidos devem estar todos presentes);
 *   <li>proteção + path-safety validados antes de criar qualquer arquivo;
 *   <li>rejeita duplicatas, caminhos que difiram só pela caixa, symlinks,
 *       entradas criptografadas, compressão exótica, Zip64 e multi-disco;
 *   <li>checagem de zip-slip em cada destino ({@link PathSafety});
 *   <li>limite de tamanho POR ENTRADA, com o tamanho declarado conferido
 *       contra o manifest e contra o real (anti zip-bomb);
 *   <li>CRC32 + SHA-256 calculados durante a extração;
 *   <li>o leitor NÃO usa {@code ZipInputStream}: o diretório central é lido
 *       em bytes brutos, à mão.
 * </ul>
 *
 * Erros viram {@link PackException}.
 */
public final class ZipPackExtractor {

    /**
     * Receives only the byte count of the chunk just written, not a running total, so callers that
     * want a total must add the values up themselves.
     */
    public interface Progress { void onBytes(long bytesWritten); }

    /**
     * One staged file: path is the relative path returned by PathSafety.validateRelative, size is
     * the bytes actually written (checked equal to the declared size), sha256 is the hex digest
     * computed while writing, and staged is the destination under stagingDir.
     */
    public static final class ExtractedFile {
        public final String path;
        public final long size;
        public final String sha256;
        public final File staged;

        public ExtractedFile(String path, long size, String sha256, File staged) {
            this.path = path; this.size = size; this.sha256 = sha256; this.staged = staged;
        }
    }

    public static final class Result {
        public final List<ExtractedFile> files = new ArrayList<>();
        public final List<String> skippedProtected = new ArrayList<>();

        /**
         * Sums only extracted files; skipped protected entries add nothing, and an empty result
         * gives 0.
         */
        public long totalBytes() {
            long t = 0;
            for (ExtractedFile f : files) t += f.size;
            return t;
        }
    }

    // Maior tamanho aceito sem Zip64 (0xFFFFFFFF é o marcador de Zip64).
    private static final long MAX_ENTRY_BYTES = 0xFFFFFFFEL; // 4294967294

    private ZipPackExtractor() {}

    /**
     * The zip must be an existing file, and cancel is dereferenced unconditionally, so it must not
     * be null; progress may be null. Files already staged are left in place when a later entry
     * fails.
     */
    public static Result extract(File zip, File stagingDir, Progress progress, CancelToken cancel)
            throws PackException {
        if (zip == null || !zip.isFile()) throw new PackException("zip inexistente");
        // 1) Diretório central em bytes brutos — autoritativo (sem ZipInputStream).
        List<Cd> central = readCentralDirectory(zip);
        // An archive with no entries is rejected before the staging directory is touched.
        if (central.isEmpty()) throw new PackException("zip vazio");

        // names catches exact duplicates first, so a repeated name never reaches lower; lower maps
        // each lowercased name to the first spelling seen, which also catches directory pairs such
        // as "data/" and "Data/".
        Set<String> names = new HashSet<>();
        Map<String, String> lower = new HashMap<>();
        for (Cd cd : central) {
            String name = cd.name;
            if (!names.add(name)) {
                throw new PackException("entrada duplicada no zip: " + name);
            }
            // Locale.ROOT keeps the lowercasing independent of the device locale, which would
            // otherwise change case rules such as the Turkish dotted i.
            String prev = lower.put(name.toLowerCase(Locale.ROOT), name);
            if (prev != null) {
                // "Game.dll" vs "game.dll": num sistema de arquivos sem
                // distinção de caixa, uma sobrescreveria a outra.
                throw new PackException("entradas que diferem so pela caixa: "
                        + prev + " / " + name);
            }
        }

        // Checking isDirectory again after a failed mkdirs accepts a directory created
        // concurrently between the two calls.
        if (!stagingDir.isDirectory() && !stagingDir.mkdirs() && !stagingDir.isDirectory()) {
            throw new PackException("nao foi possivel criar o staging");
        }
        // The canonical staging path is computed once and reused as the prefix in every zip-slip
        // check below.
        String stagingCanonical;
        try {
            stagingCanonical = stagingDir.getCanonicalPath();
        } catch (IOException e) {
            throw new PackException("staging invalido", e);
        }

        Result result = new Result();
        // ZipFile is used only for entry lookup and decompression; iteration order and all
        // structural checks come from the raw list already validated.
        try (ZipFile zf = new ZipFile(zip)) {
            // Manifest primeiro: é a fonte da verdade do pack.
            ZipEntry manEntry = zf.getEntry(".pack_manifest.json");
            if (manEntry == null) throw new PackException("zip sem .pack_manifest.json");
            // ZipEntry.getSize returns -1 when the size is unknown, which fails the lower bound;
            // the 16 MiB upper bound also keeps the int cast below from overflowing.
            if (manEntry.getSize() < 2 || manEntry.getSize() > 16L * 1024 * 1024) {
                throw new PackException("manifest com tamanho invalido");
            }
            // readAll accepts only exactly the declared number of bytes.
            byte[] manBytes = readAll(zf.getInputStream(manEntry), (int) manEntry.getSize(), cancel);
            CRC32 manCrc = new CRC32();
            manCrc.update(manBytes);
            // A CRC of -1 means unknown, and the check is then skipped.
            if (manEntry.getCrc() != -1 && manCrc.getValue() != manEntry.getCrc()) {
                throw new PackException("CRC do manifest nao confere");
            }
            PackManifest manifest = PackManifest.parse(manBytes);

            // Holds the relative path of each file actually written, for the completeness pass
            // after the loop.
            Set<String> extractedPaths = new HashSet<>();
            // The buffer and the digest are shared by all entries; the digest is reset at the
            // start of each one.
            byte[] buffer = new byte[256 * 1024];
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                throw new PackException("SHA-256 indisponivel", e);
            }

            // 2) Extrai cada arquivo listado no diretório central já validado,
            // conferindo tamanho, CRC e SHA-256 contra o zip e o manifest.
            for (Cd cd : central) {
                // Cancellation is polled once per entry here and again for every chunk read.
                cancel.check();
                // Directory entries create nothing themselves; parent folders are created on
                // demand for each file.
                if (cd.name.equals(".pack_manifest.json")) continue;
                if (cd.dir) continue;

                // The validated path is used both as the manifest key and as the destination under
                // staging.
                String rel = PathSafety.validateRelative(cd.name);
                PackManifest.Item item = manifest.files.get(rel);

                // Protection is checked before the manifest lookup, so a protected entry is
                // skipped and never written even when the manifest does not list it.
                if (GameFilePolicy.isProtected(rel)) {
                    result.skippedProtected.add(rel);
                    continue;
                }
                if (item == null) {
                    throw new PackException("arquivo fora do manifest: " + rel);
                }
                ZipEntry e = zf.getEntry(cd.name);
                if (e == null) throw new PackException("entrada ilegivel: " + rel);
                // The size ZipFile reports for the entry must match the raw parse, so both readers
                // agree on the entry being written.
                if (e.getSize() != cd.size) {
                    throw new PackException("tamanho inconsistente (local x central): " + rel);
                }
                // For example, a declared size of 1024 against a manifest size of 1000 is rejected
                // before any byte is written.
                if (cd.size != item.size) {
                    throw new PackException("tamanho difere do manifest: " + rel
                            + " (" + cd.size + " x " + item.size + ")");
                }

                // Canonicalization resolves ".." segments and existing symlinks. The separator
                // appended to the prefix stops a sibling such as /x/stage-evil from passing as if
                // it were inside /x/stage.
                File dest = new File(stagingDir, rel);
                String destCanonical;
                try {
                    destCanonical = dest.getCanonicalPath();
                } catch (IOException err) {
                    throw new PackException("caminho invalido: " + rel, err);
                }
                if (!destCanonical.startsWith(stagingCanonical + File.separator)) {
                    throw new PackException("zip-slip detectado: " + rel);
                }
                File parent = dest.getParentFile();
                // parent cannot be null because dest is always built under stagingDir.
                if (!parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
                    throw new PackException("nao foi possivel criar a pasta de " + rel);
                }

                CRC32 crc = new CRC32();
                digest.reset();
                long wrote = 0;
                // ok becomes true only after the whole stream is copied, so the finally block
                // removes the partial file on any exception, including cancellation and oversize.
                boolean ok = false;
                try (InputStream in = zf.getInputStream(e);
                     OutputStream out = new FileOutputStream(dest)) {
                    int n;
                    // read returns -1 at end of stream, which ends the loop.
                    while ((n = in.read(buffer)) > 0) {
                        cancel.check();
                        wrote += n;
                        // The check runs before the write, so the chunk that crosses the declared
                        // size is never written and the file on disk never exceeds it.
                        if (wrote > cd.size) {
                            throw new PackException("entrada maior que o declarado (possivel zip bomb): " + rel);
                        }
                        crc.update(buffer, 0, n);
                        digest.update(buffer, 0, n);
                        out.write(buffer, 0, n);
                        if (progress != null) progress.onBytes(n);
                    }
                    ok = true;
                } catch (ZipException err) {
                    throw new PackException("zip corrompido em " + rel + ": " + err.getMessage(), err);
                } catch (IOException err) {
                    throw new PackException("erro de E/S extraindo " + rel + ": " + err.getMessage(), err);
                } finally {
                    if (!ok) dest.delete();
                }
                // This catches a stream that ends early. For example, a declared size of 5000 with
                // only 4096 bytes read fails with "4096 de 5000".
                if (wrote != cd.size) {
                    dest.delete();
                    throw new PackException("entrada truncada: " + rel
                            + " (" + wrote + " de " + cd.size + ")");
                }
                // The CRC is compared with ZipFile's value for the entry; -1 means unknown and
                // skips the check.
                if (e.getCrc() != -1 && crc.getValue() != e.getCrc()) {
                    dest.delete();
                    throw new PackException("CRC invalido: " + rel);
                }
                // The digest is compared by exact string equality with Hex.of's output; a null
                // manifest hash leaves only the size and CRC checks.
                String sha = Hex.of(digest.digest());
                if (item.sha256 != null && !item.sha256.equals(sha)) {
                    dest.delete();
                    throw new PackException("SHA-256 do arquivo difere do manifest: " + rel);
                }

                extractedPaths.add(rel);
                result.files.add(new ExtractedFile(rel, wrote, sha, dest));
            }

            // 3) Todo arquivo devolvível do manifest precisa ter vindo do zip
            // (protegidos podem ser omitidos na devolução).
            for (String rel : manifest.files.keySet()) {
                // Protected paths are exempt here, matching the skip in the extraction loop.
                if (!extractedPaths.contains(rel) && !GameFilePolicy.isProtected(rel)) {
                    throw new PackException("arquivo do manifest ausente no zip: " + rel);
                }
            }
        } catch (PackException e) {
            // PackException is rethrown as is, so the generic handlers below do not wrap it again.
            throw e;
        } catch (ZipException e) {
            // Raised when ZipFile itself cannot open or parse the archive.
            throw new PackException("zip invalido: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new PackException("nao foi possivel ler o zip: " + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Reads to end of stream and requires exactly max bytes. For example, with max 100, a first
     * read of 150 bytes fails at once. Closing the buffered wrapper also closes the entry stream.
     */
    private static byte[] readAll(InputStream in, int max, CancelToken cancel) throws PackException {
        try (InputStream is = new java.io.BufferedInputStream(in)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(max);
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) {
                cancel.check();
                out.write(buf, 0, n);
                if (out.size() > max) throw new PackException("manifest maior que o declarado");
            }
            // Sem esta conferência, um manifest truncado no zip seria aceito
            // como se fosse o original.
            if (out.size() != max) throw new PackException("manifest truncado");
            return out.toByteArray();
        } catch (IOException e) {
            throw new PackException("manifest ilegivel: " + e.getMessage(), e);
        }
    }

    // --- leitura do diretório central (little-endian) ---

    private static final class Cd {
        String name;
        long compressedSize;
        long size;
        int method;
        int flags;
        /**
         * True when the name ends with "/"; such entries are validated but never written.
         */
        boolean dir;
    }

    /**
     * Unsigned little-endian 16-bit read: bytes 0x50, 0x4B give 0x4B50.
     */
    private static int u16(byte[] b, int off) {
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8);
    }

    /**
     * Joins two u16 values with the low half first, giving an unsigned 0 to 0xFFFFFFFF in a long.
     * Bytes 50 4B 05 06 give 0x06054B50, the end-of-central-directory signature.
     */
    private static long u32(byte[] b, int off) {
        return ((u16(b, off) & 0xFFFFL) | ((long) u16(b, off + 2) << 16)) & 0xFFFFFFFFL;
    }

    /**
     * Reads the end record from the file's tail, loads the whole central directory into memory,
     * and walks its variable-length records. Each entry is checked for type, method, size and path
     * before anything is extracted.
     */
    static List<Cd> readCentralDirectory(File zip) throws PackException {
        try {
            long fileLen = zip.length();
            // 22 bytes is the size of an end record with an empty comment, the smallest possible
            // zip.
            if (fileLen < 22) throw new PackException("arquivo muito pequeno para ser um zip (truncado?)");
            try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(zip, "r")) {
                // EOCD fica nos últimos 22 + comentário (≤ 65535 bytes).
                int tail = (int) Math.min(fileLen, 22 + 0xFFFF);
                byte[] end = new byte[tail];
                raf.seek(fileLen - tail);
                raf.readFully(end);
                int eocd = -1;
                // Scanning backward from the last position where the record fits makes the
                // occurrence nearest the end of the file win.
                for (int i = tail - 22; i >= 0; i--) {
                    if (u32(end, i) == 0x06054b50L) { eocd = i; break; }
                }
                if (eocd < 0) throw new PackException("fim do zip nao encontrado (arquivo truncado ou corrompido)");
                // Offsets within the end record: +4 this disk, +6 directory start disk, +8 and +10
                // entry counts, +12 directory size, +16 directory offset.
                int diskNo = u16(end, eocd + 4);
                int cdDisk = u16(end, eocd + 6);
                int entriesThisDisk = u16(end, eocd + 8);
                int entriesTotal = u16(end, eocd + 10);
                long cdSize = u32(end, eocd + 12);
                long cdOffset = u32(end, eocd + 16);
                if (diskNo != 0 || cdDisk != 0 || entriesThisDisk != entriesTotal) {
                    throw new PackException("zip multi-disco nao suportado");
                }
                // 0xFFFF and 0xFFFFFFFF are the escape values that redirect to Zip64 records.
                if (entriesTotal == 0xFFFF || cdSize == 0xFFFFFFFFL || cdOffset == 0xFFFFFFFFL) {
                    throw new PackException("Zip64 nao suportado (divida em pacotes menores)");
                }
                // The 64 MiB cap also keeps the int cast for the buffer below safe.
                if (cdOffset + cdSize > fileLen || cdSize > 64L * 1024 * 1024) {
                    throw new PackException("diretorio central invalido");
                }
                byte[] cd = new byte[(int) cdSize];
                raf.seek(cdOffset);
                raf.readFully(cd);

                List<Cd> out = new ArrayList<>();
                int pos = 0;
                // Exactly entriesTotal records are read, and every offset is bounds-checked before
                // use.
                for (int i = 0; i < entriesTotal; i++) {
                    // 46 bytes is the fixed part of each central header, which starts with its
                    // signature.
                    if (pos + 46 > cd.length || u32(cd, pos) != 0x02014b50L) {
                        throw new PackException("diretorio central corrompido");
                    }
                    // versionMade: byte alto = SO de origem (3 == UNIX, onde
                    // os external_attr guardam modo, symlink, device...).
                    int madeBy = u16(cd, pos + 4);
                    // Bit 0 of the general-purpose flags marks encryption.
                    int flags = u16(cd, pos + 8);
                    int method = u16(cd, pos + 10);
                    long csize = u32(cd, pos + 20);
                    long usize = u32(cd, pos + 24);
                    int nameLen = u16(cd, pos + 28);
                    int extraLen = u16(cd, pos + 30);
                    int commentLen = u16(cd, pos + 32);
                    int diskStart = u16(cd, pos + 34);
                    long external = u32(cd, pos + 38);
                    // The whole record, including the name, extra and comment fields, must fit in
                    // the buffer before the name is decoded.
                    if (pos + 46 + nameLen + extraLen + commentLen > cd.length) {
                        throw new PackException("diretorio central corrompido");
                    }
                    String name = new String(cd, pos + 46, nameLen, java.nio.charset.StandardCharsets.UTF_8);

                    if (diskStart != 0) {
                        throw new PackException("zip multi-disco nao suportado");
                    }
                    if ((flags & 0x1) != 0) {
                        throw new PackException("entrada criptografada: " + name);
                    }
                    if (method != ZipEntry.STORED && method != ZipEntry.DEFLATED) {
                        throw new PackException("metodo de compressao nao suportado (" + method + "): " + name);
                    }
                    // Per-entry Zip64 escape values for the compressed and uncompressed sizes.
                    if (csize == 0xFFFFFFFFL || usize == 0xFFFFFFFFL) {
                        throw new PackException("Zip64 nao suportado: " + name);
                    }
                    if (usize > MAX_ENTRY_BYTES) {
                        throw new PackException("entrada grande demais: " + name);
                    }
                    // Só arquivos regulares e pastas: symlinks e arquivos especiais são rejeitados.
                    if (((madeBy >> 8) & 0xFF) == 3) {
                        // The upper 16 bits of the external attributes hold the Unix mode, and
                        // masking with 0xF000 gives its type. For example, 0x81A40000 gives mode
                        // 0x81A4 and type 0x8000, a regular file; 0x4000 is a directory and 0
                        // means no type is stored.
                        int unixMode = (int) ((external >> 16) & 0xFFFF);
                        int type = unixMode & 0xF000;
                        if (type == 0xA000) {
                            throw new PackException("link simbolico rejeitado: " + name);
                        }
                        if (type != 0 && type != 0x8000 && type != 0x4000) {
                            throw new PackException("tipo de arquivo especial rejeitado: " + name);
                        }
                    }

                    Cd entry = new Cd();
                    entry.name = name;
                    entry.method = method;
                    entry.flags = flags;
                    entry.compressedSize = csize;
                    entry.size = usize;
                    // The trailing slash is removed before validation, so "assets/" is checked as
                    // "assets".
                    entry.dir = name.endsWith("/");
                    if (entry.dir) {
                        PathSafety.validateRelative(name.substring(0, name.length() - 1));
                    } else {
                        PathSafety.validateRelative(name);
                    }
                    out.add(entry);
                    // Moves past the fixed header and all three variable fields to the next
                    // record.
                    pos += 46 + nameLen + extraLen + commentLen;
                }
                return out;
            }
        } catch (PackException e) {
            throw e;
        } catch (IOException e) {
            // Covers short reads from readFully and any other I/O failure while reading the raw
            // directory.
            throw new PackException("zip ilegivel (truncado?): " + e.getMessage(), e);
        }
    }
}
