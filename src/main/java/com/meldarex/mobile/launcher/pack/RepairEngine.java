package com.meldarex.mobile.launcher.pack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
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

/**
 * Motor puro (sem UI) do verificar/corrigir arquivos do jogo.
 *
 * Verificacao: confere TODOS os arquivos da lista (tamanho, e sha256 quando conhecido) + acha
 * EXTRAS sob samp/ e texdb/ (arquivos que nao estao na lista). Reparo: baixa via FileDownloader
 * cada arquivo fora do padrao. NAO remove extras - so lista; o caller decide.
 *
 * Classe `final`, construtor privado: invariantes protegidos.
 */
public final class RepairEngine {

    /** Pasta temporaria do reparo, relativa a pasta do jogo. */
    public static final String REPAIR_TMP = ".downloads/repair";

    /** Prefixos cobertos pela verificacao. Nao mexemos no resto da pasta. */
    public static final String[] SCOPE = {"samp/", "texdb/"};

    /** Nomes de arquivo que nunca entram na verificacao/download. */
    private static final Set<String> NEVER = new HashSet<>(Arrays.asList(
            "samp_log.txt", "svlog.txt", "gtasatelem.set", "gtasamp10.b", ".htaccess", "gta_sa.set",
            "settings.ini"));

    /** Entrada normalizada para verificar/baixar. */
    public static final class Entry {
        public final String path;          // relativo POSIX
        public final long size;
        public final String sha256;        // lower-case, ou "" se desconhecido

        Entry(String path, long size, String sha256) {
            this.path = path;
            this.size = size;
            // A null hash becomes "", which verify treats as size-only.
            this.sha256 = sha256 == null ? "" : sha256.toLowerCase(Locale.ROOT);
        }

        /** Arquivos volateis ou gerados: se existirem, o conteudo nao e conferido nem sobrescrito. */
        public boolean isVolatile() {
            return SampList.isVolatile(path) || GameFilePolicy.isGenerated(path);
        }
    }

    private RepairEngine() {}

    public static boolean inScope(String relPath) {
        if (relPath == null) return false;
        // The scope test ignores case, so "SAMP/x" counts as in scope.
        String p = relPath.toLowerCase(Locale.ROOT);
        for (String s : SCOPE) if (p.startsWith(s)) return true;
        return false;
    }

    /** Monta a lista a partir do samp.json do jogo. */
    public static List<Entry> fromSampJson(String json) throws PackException {
        List<Entry> out = new ArrayList<>();
        for (SampList.Entry e : SampList.parse(json).files) {
            if (inScope(e.path)) {
                out.add(new Entry(e.path, e.size, e.sha256));
            }
        }
        return out;
    }

    /**
     * Monta a lista a partir do manifesto `files.json` do servidor (objeto com "files": itens com
     * path, size e sha256 opcional). So entra o que esta no escopo e nao e interno.
     */
    @SuppressWarnings("unchecked")
    public static List<Entry> fromFilesJson(String json, java.util.List<String> warnings) throws PackException {
        Object root = MiniJson.parse(json);
        Map<String, Object> obj = MiniJson.asMap(root);
        List<Object> files = obj == null ? null : MiniJson.asList(obj.get("files"));
        if (files == null) throw new PackException("lista de arquivos sem \"files\"");

        List<Entry> out = new ArrayList<>();
        // Dois caminhos que so diferem pela caixa sao DOIS arquivos no Android: avisa.
        Map<String, String> byLower = new HashMap<>();
        for (Object o : files) {
            Map<String, Object> item = MiniJson.asMap(o);
            if (item == null) throw new PackException("item de files.json invalido");
            String path = MiniJson.str(item, "path");
            if (path == null) throw new PackException("item de files.json sem path");
            // Validation runs before the scope filter, so an invalid path aborts the whole list
            // even if it would be skipped.
            PathSafety.validateRelative(path);
            if (!inScope(path) || GameFilePolicy.isInternal(path)) continue;
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (NEVER.contains(name.toLowerCase(Locale.ROOT))) continue;
            long size = MiniJson.lng(item, "size", -1L);
            if (size < 0) throw new PackException("files.json: tamanho invalido: " + path);
            String sha = MiniJson.str(item, "sha256");
            // A malformed hash does not reject the entry. It becomes "", which means a size-only
            // check.
            if (sha != null && !sha.isEmpty() && !Hex.isSha256(sha)) sha = "";
            // Both spellings stay in the list; the only effect here is the warning.
            String prev = byLower.put(path.toLowerCase(Locale.ROOT), path);
            if (prev != null && warnings != null)
                warnings.add("servidor: dois caminhos so diferem pela caixa (Android diferencia): "
                        + prev + " | " + path);
            out.add(new Entry(path, size, sha));
        }
        return out;
    }

    /**
     * Junta a lista oficial (samp.json) com a do files.json. A primeira prevalece; da segunda so
     * entra o que e NOVO.
     */
    public static List<Entry> merge(List<Entry> oficial, List<Entry> repair) {
        List<Entry> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        if (oficial != null) {
            for (Entry e : oficial) {
                // Deduplication ignores case and the first occurrence wins, so an official entry
                // always beats a repair entry.
                if (seen.add(e.path.toLowerCase(Locale.ROOT))) out.add(e);
            }
        }
        // casa por caixa, nao so por nome: o mesmo arquivo pode chegar nas duas listas com caixa diferente
        boolean haOficial = oficial != null && !oficial.isEmpty();
        if (repair != null) {
            for (Entry e : repair) {
                // Com lista oficial, os caminhos do samp.json vindos do files.json nao entram.
                if (haOficial && SampList.isSampPath(e.path)) continue;
                if (seen.add(e.path.toLowerCase(Locale.ROOT))) out.add(e);
            }
        }
        return out;
    }

    /**
     * Filtra as variantes de textura por GPU. Arquivos sem GPU sempre ficam.
     *   - gpuId entre 1 e 3: so fica a variante dessa GPU.
     *   - fora disso (GPU ainda nao registrada): so fica a variante que JA EXISTE no aparelho.
     */
    public static List<Entry> forGpu(File gameDir, List<Entry> entries, int gpuId, List<String> log)
            throws PackException {
        List<Entry> out = new ArrayList<>();
        int removidas = 0;
        for (Entry e : entries) {
            int gpu = GameFilePolicy.gpuOf(e.path);
            if (gpu == 0) { out.add(e); continue; }
            // Identificada: so a variante certa passa. Nao-identificada: a que ja temos prevalece.
            boolean manter = (gpuId >= 1 && gpuId <= 3)
                    ? gpu == gpuId
                    : PathSafety.resolveInside(gameDir, e.path).isFile();
            if (manter) out.add(e);
            else removidas++;
        }
        if (log != null) {
            if (gpuId < 1 || gpuId > 3)
                log.add("GPU do aparelho ainda nao registrada (abra o launcher de novo): texturas de GPU"
                        + " so sao conferidas se ja existirem");
            if (removidas > 0)
                log.add(removidas + " arquivo(s) de outra GPU ignorados (nao sao usados neste aparelho)");
        }
        return out;
    }

    /** Arquivo com problema e o motivo. */
    public static final class Problem {
        public final Entry entry; public final String why;
        Problem(Entry e, String w) { entry = e; why = w; }
    }

    /** Resultado da verificacao. */
    public static final class VerifyResult {
        public int total;
        /** Sem sha256 conhecido: so o tamanho foi conferido, conteudo adulterado de mesmo tamanho passa. */
        public int sizeOnly;
        public int ok;
        public final List<Problem> bad = new ArrayList<>();      // ausente / tamanho / sha errado
        public final List<String> extras = new ArrayList<>();    // arquivos sob o escopo fora da lista
        /** Avisos que nao sao arquivo com problema (p.ex. duas pastas so diferem pela caixa). */
        public final List<String> warnings = new ArrayList<>();
        public long checkedBytes;

        public boolean clean() { return bad.isEmpty(); }
    }

    /** Progresso generico (arquivo atual + i/n). */
    public interface Progress { void onStep(String path, int done, int total); }

    public interface UrlResolver { String urlFor(String relPath); }

    /** Espaco livre do armazenamento onde a pasta do jogo esta. Injetado para o motor nao depender
     *  do Android na camada pura. */
    public interface FreeSpace { long freeBytes(); }

    /** Progresso em BYTES dentro do arquivo atual (fileDone/fileTotal, tambem acumulado). */
    public interface ByteProgress { void onBytes(int done, int total, String path,
                                                 long fileDone, long fileTotal, long totalDone, long grandTotal); }

    /**
     * Verifica todos os arquivos da lista + procura extras sob samp/ e texdb/.
     * cancel e consultado a cada arquivo e tambem dentro de sha256() (por bloco lido).
     */
    public static VerifyResult verify(File gameDir, List<Entry> entries, Progress progress,
                                      CancelToken cancel) throws PackException {
        VerifyResult r = new VerifyResult();
        Set<String> known = new HashSet<>();
        int i = 0;
        for (Entry e : entries) {
            cancel.check();
            // Registered before the existence check, so a missing listed file is never also
            // reported as an extra. Stored lowercase to match the lowercased lookup in scanExtras.
            known.add(e.path.toLowerCase(Locale.ROOT));
            r.total++;
            if (progress != null) progress.onStep(e.path, ++i, entries.size());
            File f = PathSafety.resolveInside(gameDir, e.path);
            if (!f.isFile()) {
                // pode existir com OUTRA caixa, o que no Android e outro arquivo
                String diferente = caseVariant(f);
                r.bad.add(new Problem(e, diferente == null
                        ? "ausente" : "ausente (existe com outra caixa: " + diferente + ")"));
                continue;
            }
            // Volatility is checked after existence. A missing volatile file is still a problem,
            // while an existing one passes whatever its content.
            if (e.isVolatile()) { r.ok++; continue; }
            if (f.length() != e.size) {
                r.bad.add(new Problem(e, "tamanho " + f.length() + " != " + e.size));
                continue;
            }
            // Counts in both ok and sizeOnly, so sizeOnly is a subset of ok.
            if (e.sha256.isEmpty()) { r.ok++; r.sizeOnly++; continue; }   // so tamanho: hash nao conhecido
            String actual = sha256(f, cancel);
            // Counted even when the read fails and actual is null.
            r.checkedBytes += f.length();
            if (actual == null) r.bad.add(new Problem(e, "nao foi possivel ler o arquivo (I/O)"));
            else if (!actual.equals(e.sha256)) r.bad.add(new Problem(e, "sha256 diferente (conteudo corrompido)"));
            else r.ok++;
        }
        // extras sob o escopo
        for (String top : SCOPE) scanExtras(new File(gameDir, top.substring(0, top.length() - 1)), gameDir, known, r.extras);
        // pastas do topo da pasta do jogo que so diferem pela caixa
        File[] raiz = gameDir.listFiles();
        if (raiz != null) {
            // Only top-level folders of gameDir are compared, ignoring case. The first name seen
            // is reported as prev.
            java.util.Map<String, String> dirs = new java.util.HashMap<>();
            for (File f : raiz) {
                if (!f.isDirectory()) continue;
                String prev = dirs.put(f.getName().toLowerCase(Locale.ROOT), f.getName());
                if (prev != null)
                    r.warnings.add("duas pastas so diferem pela caixa em files/: " + prev
                            + " e " + f.getName());
            }
        }
        return r;
    }

    /** Se existir um irmao com o mesmo nome a menos da caixa, devolve-o. */
    private static String caseVariant(File f) {
        File dir = f.getParentFile();
        String[] irmaos = dir == null ? null : dir.list();
        if (irmaos == null) return null;
        for (String irmao : irmaos)
            if (irmao.equalsIgnoreCase(f.getName()) && !irmao.equals(f.getName())) return irmao;
        return null;
    }

    private static void scanExtras(File dir, File gameDir, Set<String> known, List<String> out) {
        File[] kids = dir.listFiles();
        if (kids == null) return;
        for (File k : kids) {
            // Checked before each child and in every recursion level, so the list stops at exactly
            // 300 entries.
            if (out.size() >= 300) return;   // teto de linhas no relatorio; a contagem exata nao importa aqui
            if (k.isDirectory()) { scanExtras(k, gameDir, known, out); continue; }
            // URI relativize yields a '/'-separated path relative to gameDir, matching the POSIX
            // paths in the list.
            String rel = gameDir.toURI().relativize(k.toURI()).getPath();
            // arquivos gerados pelo proprio launcher nao sao extras do usuario
            if (!known.contains(rel.toLowerCase(Locale.ROOT)) && !GameFilePolicy.isGenerated(rel)) {
                out.add(rel + (isStray(k.getName()) ? "  [temporario/incompleto]" : ""));
            }
        }
    }

    /** Arquivos deixados por downloads interrompidos (aparecem no "extras" acima). */
    private static boolean isStray(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith(".part") || n.endsWith(".tmp") || n.endsWith(".download")
                || n.endsWith(".crdownload");
    }

    /**
     * Apaga os temporarios de download que ficaram sob samp/ e texdb/ (restos de downloads
     * interrompidos). Devolve quantos removeu.
     */
    public static int cleanStrayTemp(File gameDir) {
        int removed = 0;
        for (String top : SCOPE)
            removed += cleanStray(new File(gameDir, top.substring(0, top.length() - 1)));
        return removed;
    }

    private static int cleanStray(File dir) {
        File[] kids = dir.listFiles();
        if (kids == null) return 0;
        int removed = 0;
        for (File k : kids) {
            if (k.isDirectory()) { removed += cleanStray(k); continue; }
            // Files that fail to delete are silently left and not counted.
            if (isStray(k.getName()) && k.delete()) removed++;
        }
        return removed;
    }

    /**
     * Lista COMPLETA dos arquivos oficiais para reparar em massa: todos os da lista, exceto os
     * volateis que ja existem no aparelho (esses nunca sao sobrescritos).
     */
    public static List<Entry> allTargets(File gameDir, List<Entry> entries) throws PackException {
        List<Entry> out = new ArrayList<>();
        for (Entry e : entries) {
            // A missing volatile file is still a target; only existing volatile files are skipped.
            if (e.isVolatile() && PathSafety.resolveInside(gameDir, e.path).isFile()) continue;
            out.add(e);
        }
        return out;
    }

    /** Alvos a reparar a partir de uma verificacao (so os problematicos). */
    public static List<Entry> targetsOf(VerifyResult r) {
        List<Entry> out = new ArrayList<>();
        for (Problem p : r.bad) out.add(p.entry);
        return out;
    }

    // ==================================================================== reparo (download de verdade)

    public static final class RepairResult {
        public int fixed;
        public long downloadedBytes;
        public final List<String> failed = new ArrayList<>();
        /** Auditoria por arquivo: "caminho: KB em tempo (vel MB/s)". */
        public final List<String> log = new ArrayList<>();
    }

    /**
     * Repara cada arquivo da lista: baixa para um temp via FileDownloader e substitui o destino.
     * Falha de um arquivo nao aborta o resto: vai para failed com motivo.
     */
    public static RepairResult repair(File gameDir, List<Entry> targets, UrlResolver resolver,
                                      int attempts, PackDownloader.Sleeper sleeper, FreeSpace freeSpace,
                                      Progress progress, CancelToken cancel) throws PackException {
        return repair(gameDir, targets, resolver, attempts, sleeper, freeSpace, progress, null, cancel);
    }

    public static RepairResult repair(File gameDir, List<Entry> targets, UrlResolver resolver,
                                      int attempts, PackDownloader.Sleeper sleeper, FreeSpace freeSpace,
                                      Progress progress, ByteProgress byteProgress,
                                      CancelToken cancel) throws PackException {
        RepairResult r = new RepairResult();
        // An empty list returns before the free-space check and before the temp folder is touched.
        if (targets.isEmpty()) return r;
        long biggest = 0;
        for (Entry e : targets) biggest = Math.max(biggest, e.size);
        // precisa caber o maior arquivo mais uma margem de 100 MB
        if (freeSpace != null) {
            // Only the biggest file plus this margin is required. Each download is moved into
            // place, or its temp deleted, before the next one starts. For example, a 50 MB biggest
            // file needs 150 MB free; the message shows MB via >> 20.
            long margem = 100L * 1024 * 1024;
            long livre = freeSpace.freeBytes();
            if (livre < biggest + margem) throw new PackException("espaco insuficiente: livre "
                    + (livre >> 20) + " MB, necessario " + ((biggest + margem) >> 20) + " MB");
        }
        File tempBase = new File(gameDir, REPAIR_TMP);
        try {
            long grandTotal = 0;
            for (Entry e : targets) grandTotal += e.size;
            long[] totalDone = {0};

            int i = 0;
            for (Entry e : targets) {
                cancel.check();
                if (progress != null) progress.onStep(e.path, ++i, targets.size());
                File target = PathSafety.resolveInside(gameDir, e.path);
                // i starts at 1 and grows per entry, so each temp name is unique within one run.
                File tmp = new File(tempBase, i + ".tmp");
                long[] fileDone = {0};               // por arquivo (zera a cada entrada)
                // These are final copies for capture by the anonymous Bytes callback below.
                final int bytesDoArquivo = i, bytesTotalArquivos = targets.size();
                final String bytesPath = e.path;
                final long bytesFileTotal = e.size, bytesTotalTodos = grandTotal;
                long t0 = System.currentTimeMillis();
                try {
                    if (target.isDirectory()) throw new PackException("o destino e uma pasta");
                    if (byteProgress != null) byteProgress.onBytes(bytesDoArquivo, bytesTotalArquivos,
                            bytesPath, 0, bytesFileTotal, totalDone[0], bytesTotalTodos);
                    FileDownloader.downloadVerified(resolver.urlFor(e.path), tmp, e.size, e.sha256, attempts,
                            sleeper, new FileDownloader.Bytes() {
                        @Override public void add(long n) {
                            // This accumulates across all files, including bytes received for
                            // files that later fail.
                            r.downloadedBytes += n; fileDone[0] += n;
                            if (byteProgress != null) byteProgress.onBytes(bytesDoArquivo,
                                    bytesTotalArquivos, bytesPath, fileDone[0], bytesFileTotal,
                                    totalDone[0] + fileDone[0], bytesTotalTodos);
                        }
                    }, cancel);
                    File parent = target.getParentFile();
                    // mkdirs can return false when the folder appears meanwhile; the second
                    // isDirectory check accepts that case.
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory())
                        throw new PackException("nao foi possivel criar a pasta " + parent);
                    replace(tmp, target);
                    r.fixed++;
                    totalDone[0] += e.size;
                    // Clamped to at least 1 ms so the speed division below never divides by zero
                    // on a very fast move.
                    long seg = Math.max(1, System.currentTimeMillis() - t0);
                    // size / 1048.576 / ms gives MB/s. For example, 10,485,760 bytes in 2000 ms is
                    // 10000 / 2000 = 5.00 MB/s.
                    r.log.add(e.path + ": " + (e.size >> 10) + " KB em " + (seg / 1000.0)
                            + " s (" + String.format(Locale.ROOT, "%.2f", e.size / 1048.576 / seg) + " MB/s)");
                } catch (CancelToken.Cancelled c) {
                    // This handler sits ahead of the PackException|IOException one, so a cancel
                    // escapes instead of being recorded as a failed file. The finally block still
                    // removes the temp folder.
                    throw c;   // cancelar aborta o reparo inteiro
                } catch (PackException | IOException ex) {
                    // This is whole seconds via integer division, unlike the fractional value in
                    // the success log.
                    long seg = (System.currentTimeMillis() - t0) / 1000;
                    r.failed.add(e.path + " (" + (e.size >> 10) + " KB, apos " + seg + " s): " + ex.getMessage());
                    // The full size is counted even on failure, so the overall byte progress still
                    // ends at grandTotal.
                    totalDone[0] += e.size;
                    tmp.delete();   // nao deixa temporario orfao
                }
            }
            return r;
        } finally {
            // Runs on success, cancel or exception, so no .tmp files survive under REPAIR_TMP.
            AtomicInstaller.deleteTree(tempBase);
        }
    }

    private static void replace(File src, File dst) throws IOException {
        Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** SHA-256 em streaming; null se o arquivo nao puder ser lido. cancel checado por bloco. */
    static String sha256(File f, CancelToken cancel) throws CancelToken.Cancelled {
        try (FileInputStream in = new FileInputStream(f)) {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[256 * 1024];
            int n;
            // Cancel is checked after each 256 KB block is read. read returns -1 at end of file,
            // which ends the loop.
            while ((n = in.read(buf)) > 0) { cancel.check(); d.update(buf, 0, n); }
            return Hex.of(d.digest());
        } catch (IOException | NoSuchAlgorithmException e) { return null; }
    }

    // ==================================================================== relatorio de diagnostico

    /** Le os ultimos {@code maxBytes} de um arquivo de log (ou vazio se nao existir). */
    public static String tail(File f, int maxBytes) {
        if (f == null || !f.isFile()) return "";
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            long len = raf.length();
            // The int cast is safe because the result never exceeds maxBytes. For example, a
            // 5000-byte file with maxBytes 2048 reads from offset 2952.
            int n = (int) Math.min(len, maxBytes);
            byte[] b = new byte[n];
            raf.seek(len - n);
            raf.readFully(b);
            // Starting mid-file can split a multi-byte UTF-8 character; the decoder replaces the
            // broken bytes.
            return new String(b, StandardCharsets.UTF_8);
        } catch (IOException e) { return "(nao foi possivel ler " + f.getName() + ": " + e.getMessage() + ")"; }
    }

    /** Monta o relatorio de diagnostico em texto plano (verificacao + reparo + log do jogo). */
    public static String formatReport(String modo, File gameDir, VerifyResult v, RepairResult rep,
                                      String jogoLog, String extra) {
        StringBuilder s = new StringBuilder();
        s.append("=== Relatorio de correcao - Maximo RP ===\n").append(modo).append('\n');
        s.append("pasta: ").append(gameDir).append('\n');
        if (extra != null && !extra.isEmpty()) s.append(extra).append('\n');
        if (v != null) {
            s.append("\n[Verificacao] total=").append(v.total)
                    .append(" ok=").append(v.ok).append(" problemas=").append(v.bad.size())
                    // arquivo com sha256 VAZIO na lista: so o tamanho foi conferido
                    .append(" so_tamanho(sem sha na lista)=").append(v.sizeOnly).append('\n');
            int shown = 0;
            for (Problem p : v.bad) {
                // Prints the first 200 problems, then the remainder count. For example, 250
                // problems gives 200 lines plus "... (+50)".
                if (shown++ >= 200) { s.append("... (+").append(v.bad.size() - 200).append(")\n"); break; }
                s.append("  - ").append(p.entry.path).append(": ").append(p.why).append('\n');
            }
            // avisos de inconsistencia (caixa duplicada)
            for (String w : v.warnings) s.append("  ! ").append(w).append('\n');
            if (!v.extras.isEmpty()) {
                s.append("  arquivos fora da lista (").append(v.extras.size()).append("):\n");
                int n = 0;
                // Extras beyond 60 are dropped without a marker; the header above still shows the
                // full count.
                for (String x : v.extras) { if (n++ >= 60) break; s.append("    ").append(x).append('\n'); }
            }
        }
        if (rep != null) {
            s.append("\n[Reparo] corrigidos=").append(rep.fixed).append(" falhas=").append(rep.failed.size())
                    .append(" baixado=").append(rep.downloadedBytes >> 10).append(" KB\n");
            for (String f : rep.failed) s.append("  - ").append(f).append('\n');
            // tempo e velocidade por arquivo baixado
            int n = 0;
            // Same 60-line cap for the per-file timings. Failures above are never capped.
            for (String l : rep.log) { if (n++ >= 60) break; s.append("  ok ").append(l).append('\n'); }
        }
        if (jogoLog != null && !jogoLog.isEmpty()) s.append("\n[samp_log.txt - final]\n").append(jogoLog).append('\n');
        return s.toString();
    }
}
