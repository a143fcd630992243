package com.meldarex.mobile.launcher.pack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Download bruto: baixa pra um .part local e verifica tamanho + SHA-256.
 * Só um arquivo por vez — o retry (backoff), o resume (Range) e o rollback dos
 * bytes contados vivem aqui.
 */
public final class FileDownloader {

    /** Contabilidade de bytes: add(+n) conforme grava, add(-n) ao desfazer um download ruim. */
    public interface Bytes { void add(long delta); }

    /** Timeout de conexão (ms). */
    public static final int CONNECT_TIMEOUT_MS = 15_000;
    /** Timeout de leitura (ms). */
    public static final int READ_TIMEOUT_MS = 30_000;

    private FileDownloader() {}

    /** GET com cap de bytes: aborta assim que estoura maxBytes. */
    public static String fetchText(String url, int maxBytes, int attempts,
                                   PackDownloader.Sleeper sleeper, CancelToken cancel)
            throws PackException {
        // With zero attempts this throws at once with "?" as the error. Only 200 is accepted;
        // anything else, including 206, is retried until attempts run out.
        String lastError = "?";
        for (int attempt = 1; attempt <= attempts; attempt++) {
            cancel.check();
            HttpURLConnection http = null;
            try {
                http = (HttpURLConnection) new URL(url).openConnection();
                http.setConnectTimeout(CONNECT_TIMEOUT_MS);
                http.setReadTimeout(READ_TIMEOUT_MS);
                http.setInstanceFollowRedirects(true);
                // pede o corpo sem compressão
                http.setRequestProperty("Accept-Encoding", "identity");
                http.setUseCaches(false);
                int code = http.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16 * 1024];
                int n;
                try (InputStream in = http.getInputStream()) {
                    while ((n = in.read(buf)) > 0) {
                        cancel.check();
                        // Checked before writing, so the buffer never holds more than maxBytes.
                        if (out.size() + n > maxBytes) {
                            throw new IOException("resposta maior que " + maxBytes + " bytes");
                        }
                        out.write(buf, 0, n);
                    }
                }
                // The body is decoded as UTF-8 whatever charset the server declares.
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                lastError = e.getMessage() == null ? e.toString() : e.getMessage();
            } finally {
                if (http != null) http.disconnect();
            }
            // Reached only after a failed attempt, since success returns from inside the try.
            backoff(attempt, attempts, sleeper);
        }
        throw new PackException("nao foi possivel baixar " + url + " (" + lastError + ")");
    }

    /**
     * Baixa em .part e só aceita se o hash fechar.
     * Erro de conexão = tenta de novo, retomando do .part se o servidor aceitar Range.
     * Cancelamento zera o .part na hora.
     */
    public static void downloadVerified(String url, File dest, long expectedLen, String expectedSha,
                                        int attempts, PackDownloader.Sleeper sleeper, Bytes bytes,
                                        CancelToken cancel) throws PackException {
        File parentDir = dest.getParentFile();
        // The second isDirectory check accepts a folder created by someone else between the
        // checks.
        if (parentDir != null && !parentDir.isDirectory() && !parentDir.mkdirs()
                && !parentDir.isDirectory()) {
            throw new PackException("nao foi possivel criar " + parentDir);
        }
        File part = new File(dest.getPath() + ".part");
        // A .part left by an earlier run is never resumed. resume starts false, so the first
        // attempt always downloads from zero.
        part.delete(); // estado inicial limpo, sem contar bytes ainda

        // Bytes already reported to bytes for the current .part. Rollback subtracts exactly this,
        // so the counter never includes discarded data.
        long[] counted = {0}; // bytes contados em bytes que ainda não viraram o arquivo final
        String lastError = "?";
        boolean resume = false;

        for (int attempt = 1; attempt <= attempts; attempt++) {
            try {
                cancel.check();
            } catch (CancelToken.Cancelled c) {
                part.delete();
                rollback(bytes, counted);
                throw c;
            }
            long startAt = 0;
            if (resume && part.isFile()) startAt = part.length();
            // A .part that is empty, complete or oversized cannot be resumed with a Range request,
            // so it is dropped along with its count.
            if (startAt <= 0 || startAt >= expectedLen) {
                part.delete();
                rollback(bytes, counted);
                startAt = 0;
            }
            boolean[] sawRange = {false};
            try {
                once(url, part, startAt, expectedLen, expectedSha, bytes, counted, cancel, sawRange);
                // renameTo does not replace an existing file on every platform. A rename failure
                // is retried like a network error.
                dest.delete(); // substitui o anterior
                if (!part.renameTo(dest)) {
                    throw new IOException("nao foi possivel renomear " + part.getName());
                }
                return; // sucesso
            } catch (CancelToken.Cancelled c) {
                // A cancel skips both backoff and any further attempt.
                part.delete();
                rollback(bytes, counted);
                throw c; // não conta como falha
            } catch (PackException | IOException e) {
                lastError = e.getMessage() == null ? e.toString() : e.getMessage();
                // Só mantém o parcial se o próprio GET confirmou suporte a Range
                boolean integrityFail = (e instanceof PackException) && isIntegrityFailure(lastError);
                // Keeps the .part only if this server showed Range support (206 or Accept-Ranges:
                // bytes) and the failure was not about the data itself.
                resume = sawRange[0] && !integrityFail;
                if (!resume) {
                    part.delete();
                    rollback(bytes, counted);
                }
            }
            try {
                backoff(attempt, attempts, sleeper);
            } catch (CancelToken.Cancelled c) {
                part.delete();
                rollback(bytes, counted);
                throw c;
            }
        }
        part.delete();
        rollback(bytes, counted);
        throw new PackException("falhou apos " + attempts + " tentativas (" + lastError + ")");
    }

    /** Erro que invalida o .part (hash furado, estouro, Content-Length/Content-Range fora de esquadro). */
    private static boolean isIntegrityFailure(String msg) {
        // Matches substrings of the messages thrown in once. Rewording those messages silently
        // changes which failures keep the .part.
        return msg.contains("SHA-256")
                || msg.contains("mais bytes")
                || msg.contains("Content-Length")
                || msg.contains("Content-Range");
    }

    private static void rollback(Bytes bytes, long[] counted) {
        if (bytes != null && counted[0] != 0) bytes.add(-counted[0]);
        counted[0] = 0;
    }

    /** Espera linear (1.5s × tentativa) sem dormir depois da última. */
    private static void backoff(int attempt, int attempts, PackDownloader.Sleeper sleeper)
            throws CancelToken.Cancelled {
        // Linear: with 3 attempts it waits 1.5 s after the first, 3 s after the second, and
        // nothing after the last.
        if (attempt >= attempts) return;
        try {
            sleeper.sleep(1500L * attempt);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and reports the interruption as a cancel.
            Thread.currentThread().interrupt();
            throw new CancelToken.Cancelled();
        }
    }

    /** Uma tentativa: retoma do startAt se o servidor cooperar (206), senão recomeça do zero. */
    private static void once(String url, File part, long startAt, long expectedLen, String expectedSha,
                             Bytes bytes, long[] counted, CancelToken cancel, boolean[] sawRange)
            throws PackException, IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new PackException("SHA-256 indisponivel", e); // não dá pra continuar sem hash
        }
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        try {
            http.setConnectTimeout(CONNECT_TIMEOUT_MS);
            http.setReadTimeout(READ_TIMEOUT_MS);
            http.setInstanceFollowRedirects(true);
            http.setRequestProperty("Accept-Encoding", "identity"); // Content-Length confere com o stream
            // Range is sent only on resume; a fresh download asks for the whole body.
            if (startAt > 0) http.setRequestProperty("Range", "bytes=" + startAt + "-");
            http.setUseCaches(false);
            int code = http.getResponseCode();
            String acceptRanges = http.getHeaderField("Accept-Ranges");
            sawRange[0] = code == HttpURLConnection.HTTP_PARTIAL
                    || (acceptRanges != null && acceptRanges.trim().equalsIgnoreCase("bytes"));
            boolean append;
            if (code == HttpURLConnection.HTTP_PARTIAL) {
                // Exato ("bytes <start>-") — qualquer outra coisa vira PackException
                String cr = http.getHeaderField("Content-Range");
                // A resume at any other offset would append mismatched bytes, so it is rejected as
                // an integrity failure.
                if (cr == null || !cr.trim().toLowerCase().startsWith("bytes " + startAt + "-")) {
                    throw new PackException("Content-Range inesperado: " + cr);
                }
                append = true;
            } else if (code == HttpURLConnection.HTTP_OK) {
                append = false;
                // The server ignored Range and sent the full body. The stale part and its counted
                // bytes are discarded, and writing starts over.
                if (startAt > 0) { // .part velho vira sobra: recomeça do zero
                    part.delete();
                    rollback(bytes, counted);
                    startAt = 0;
                }
            } else {
                throw new PackException("HTTP " + code);
            }
            long contentLen = http.getContentLengthLong();
            // -1 means unknown (for example, chunked), and then only the running byte cap applies.
            // With expectedLen 1000 and startAt 400 the server must declare 600.
            if (contentLen >= 0) {
                long remaining = expectedLen - startAt;
                if (contentLen != remaining) {
                    throw new PackException("Content-Length " + contentLen
                            + " difere do esperado " + remaining);
                }
            }
            // Hash da parte já no disco (resume) pra a soma bater com o arquivo inteiro
            if (append) {
                // Re-hashes exactly the first startAt bytes on disk, so the final digest covers
                // the whole file.
                long missing = startAt;
                try (FileInputStream existing = new FileInputStream(part)) {
                    byte[] buf0 = new byte[64 * 1024];
                    int r0;
                    while (missing > 0 && (r0 = existing.read(buf0, 0, (int) Math.min(buf0.length, missing))) > 0) {
                        digest.update(buf0, 0, r0);
                        missing -= r0;
                    }
                }
                if (missing != 0) throw new IOException("parte local menor que o esperado");
            }
            byte[] buf = new byte[64 * 1024];
            int n;
            try (InputStream in = http.getInputStream();
                 FileOutputStream out = new FileOutputStream(part, append)) {
                while ((n = in.read(buf)) > 0) {
                    cancel.check();
                    // startAt now tracks the absolute file offset. The cap is checked before
                    // writing, so excess bytes never reach the .part.
                    startAt += n;
                    if (startAt > expectedLen) {
                        throw new PackException("o servidor enviou mais bytes que o esperado");
                    }
                    digest.update(buf, 0, n);
                    out.write(buf, 0, n);
                    // counted and bytes move together, so rollback undoes exactly what was
                    // reported.
                    counted[0] += n;
                    if (bytes != null) bytes.add(n);
                }
                // grava em disco antes de renomear
                out.getFD().sync();
            }
            // A short body is an IOException, not an integrity failure, so a Range-capable server
            // gets a resume.
            if (startAt != expectedLen) {
                throw new IOException("download incompleto ("
                        + startAt + " de " + expectedLen + " bytes)");
            }
            // A null or empty expectedSha skips the hash check, and only the length is enforced.
            if (expectedSha != null && !expectedSha.isEmpty()) {
                String actual = Hex.of(digest.digest());
                if (!actual.equalsIgnoreCase(expectedSha)) {
                    throw new PackException("SHA-256 nao confere");
                }
            }
        } finally {
            http.disconnect();
        }
    }
}
