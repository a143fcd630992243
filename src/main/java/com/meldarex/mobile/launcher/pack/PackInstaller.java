package com.meldarex.mobile.launcher.pack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/** Orquestra a instalação de todos os pacotes no diretório de dados. */
public final class PackInstaller {

    /** Progresso por etapa: a barra total soma download + extração dos pacotes selecionados. */
    public interface Listener {
        void onProgress(String stage, String packName, int packIndex, int packCount,
                        long bytesDone, long bytesTotal);
    }

    /** Detalhamento por pacote: download e extração contados em separado. */
    public interface Detail {
        void onDetail(String stage, String packName, int packIndex, int packCount,
                      long downloadDone, long downloadTotal,
                      long extractDone, long extractTotal);
    }

    /**
     * Consulta o espaço livre em disco (em bytes).
     * Chamado só uma vez, no início da instalação.
     */
    public interface FreeSpace {
        long freeBytes();
    }

    /** Resolve a URL de download de um pacote. */
    public interface UrlResolver {
        String resolve(PackSpec pack);
    }

    /** Parâmetros da instalação. */
    public static final class Config {
        public CancelToken cancel = new CancelToken();
        public PackDownloader.Sleeper sleeper = new PackDownloader.Sleeper() {
            @Override public void sleep(long ms) throws InterruptedException { Thread.sleep(ms); }
        };
        public int maxAttempts = 3;
        public Listener listener;
        public Detail detail;
        public UrlResolver urls;
        /** Fonte do espaço livre em disco. {@code null} = não verifica. */
        public FreeSpace freeSpace;
        public AtomicInstaller.FailPoint failPoint;
        public File filesDir;
        /** Versão do índice remoto — guardada no installed.json. */
        public String version;
        /** GPU selecionada — guardada no installed.json. */
        public int gpu;
        public List<PackSpec> packs;
    }

    private PackInstaller() {}

    /**
     * Instala todos os pacotes, na ordem da lista, e grava o estado instalado.
     */
    public static InstalledState install(Config cfg) throws PackException {
        if (cfg.packs == null || cfg.packs.isEmpty())
            throw new PackException("nenhum pacote para instalar");
        // The version is used as a directory name under .staging and .backup, so only 1 to 64
        // letters, digits, dot, underscore and hyphen pass, and ".." is refused.
        if (cfg.version == null || !cfg.version.matches("[A-Za-z0-9._-]{1,64}")
                || cfg.version.equals(".."))
            throw new PackException("versao invalida");
        final File gameDir = cfg.filesDir;
        if (gameDir == null || !gameDir.isDirectory())
            throw new PackException("pasta de dados indisponivel");

        // 0) Recupera um commit interrompido numa execução anterior.
        AtomicInstaller.recoverOnStartup(gameDir);

        // 1) Fail fast: espaço exigido, medido UMA vez antes de encostar no
        //    disco (evita ENOSPC no meio do download de pacote grande).
        if (cfg.freeSpace != null) {
            long livre = cfg.freeSpace.freeBytes();
            long preciso = DiskSpace.required(cfg.packs);
            if (livre < preciso)
                throw new PackException("espaco insuficiente: livre " + mb(livre)
                        + " MB, necessario " + mb(preciso)
                        + " MB (zip + descompactado + 200 MB de margem)");
        }

        final File downloads = new File(gameDir, ".downloads");
        // Staging and backup are kept per version, but the cleanup at the end deletes the whole
        // .staging and .backup roots.
        final File stagingRoot = new File(new File(gameDir, ".staging"), cfg.version);
        final File backupRoot = new File(new File(gameDir, ".backup"), cfg.version);

        long bytesSum = 0;
        // The overall bar counts each pack twice: its zip bytes while downloading and its
        // estimated unpacked bytes while extracting. For example, a 100-byte zip with unknown
        // unpacked size adds 100 + 120 = 220.
        for (PackSpec p : cfg.packs) bytesSum += p.size + p.estimatedUnpacked();
        final long totalBytes = bytesSum;
        final AtomicLong totalDone = new AtomicLong(0);
        final AtomicLong downloadDone = new AtomicLong(0);
        final AtomicLong extractedDone = new AtomicLong(0);
        // Separate totals for the detail listener; together they equal totalBytes.
        long zipSum = 0;
        long unpackedSum = 0;
        for (PackSpec spec : cfg.packs) {
            zipSum += spec.size;
            unpackedSum += spec.estimatedUnpacked();
        }
        final long zipTotal = zipSum;
        final long unpackedTotal = unpackedSum;

        // A extração do pacote N roda no worker enquanto o pacote N+1 é
        // baixado; os commits continuam seriais e na ordem da lista.
        final int packCount = cfg.packs.size();
        // A single thread means at most one extraction runs at a time. Daemon threads do not keep
        // the process alive.
        final ExecutorService extractWorkers = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override public Thread newThread(Runnable task) {
                Thread worker = new Thread(task, "pack-extract");
                // Um pouco abaixo da prioridade normal.
                worker.setPriority(Thread.NORM_PRIORITY - 1);
                worker.setDaemon(true);
                return worker;
            }
        });
        // Both are touched only by commitPack, on the calling thread.
        final List<InstalledState.Entry> entries = new ArrayList<InstalledState.Entry>();
        final HashSet<String> entryPathKeys = new HashSet<String>();
        Future<ZipPackExtractor.Result> pendingExtraction = null;
        int pendingOrdinal = -1;
        try {
            for (int i = 0; i < packCount; i++) {
                cfg.cancel.check();
                final PackSpec pack = cfg.packs.get(i);
                final int packIndex = i;
                // The counters are atomic because this callback and the extraction callback run on
                // different threads at the same time.
                PackDownloader.ByteProgress progress = new PackDownloader.ByteProgress() {
                    @Override public void add(long bytes) {
                        report(cfg, "download", pack.name, packIndex, packCount,
                                totalDone.addAndGet(bytes), totalBytes);
                        detail(cfg, "download", pack.name, packIndex, packCount,
                                downloadDone.addAndGet(bytes), zipTotal,
                                extractedDone.get(), unpackedTotal);
                    }
                };
                // Pack i downloads while pack i-1 is still extracting, before pack i-1 is
                // committed.
                File zip = PackDownloader.downloadVerified(cfg.urls.resolve(pack),
                        downloads, pack.name, pack.size, pack.sha256,
                        cfg.maxAttempts, cfg.sleeper, progress, cfg.cancel);

                // Um commit por vez, sempre na ordem do índice.
                if (pendingExtraction != null) {
                    // Blocks until the previous extraction ends, so at most one extraction is
                    // pending when the next task is submitted.
                    commitPack(cfg, pendingExtraction, pendingOrdinal, gameDir,
                            backupRoot, entries, entryPathKeys);
                    pendingExtraction = null;
                }

                final File stage = new File(stagingRoot, pack.name);
                Callable<ZipPackExtractor.Result> task =
                        new Callable<ZipPackExtractor.Result>() {
                    @Override public ZipPackExtractor.Result call() throws Exception {
                        // A one-element array lets the anonymous callback update a local; only the
                        // worker thread writes it.
                        final long[] extracted = new long[1];
                        try {
                            ZipPackExtractor.Result result = ZipPackExtractor.extract(
                                    zip, stage, new ZipPackExtractor.Progress() {
                                @Override public void onBytes(long bytes) {
                                    extracted[0] += bytes;
                                    report(cfg, "extract", pack.name, packIndex, packCount,
                                            totalDone.addAndGet(bytes), totalBytes);
                                    detail(cfg, "extract", pack.name, packIndex, packCount,
                                            downloadDone.get(), zipTotal,
                                            extractedDone.addAndGet(bytes), unpackedTotal);
                                }
                            }, cfg.cancel);
                            // Completa o progresso até o tamanho estimado do pacote.
                            long declared = pack.estimatedUnpacked();
                            // If the zip held fewer bytes than estimated, the bars are topped up
                            // so this pack still adds its full estimatedUnpacked share. An excess
                            // is not subtracted; report clamps it.
                            if (extracted[0] < declared) {
                                report(cfg, "extract", pack.name, packIndex, packCount,
                                        totalDone.addAndGet(declared - extracted[0]), totalBytes);
                                detail(cfg, "extract", pack.name, packIndex, packCount,
                                        downloadDone.get(), zipTotal,
                                        extractedDone.addAndGet(declared - extracted[0]),
                                        unpackedTotal);
                            }
                            return result;
                        } finally {
                            // O zip é apagado em sucesso ou falha.
                            zip.delete();
                        }
                    }
                };
                pendingExtraction = extractWorkers.submit(task);
                // Passed to commitPack as packIndex.
                pendingOrdinal = i;
            }

            // The last pack has no following download to overlap with, so it is committed here.
            if (pendingExtraction != null) {
                commitPack(cfg, pendingExtraction, pendingOrdinal, gameDir, backupRoot,
                        entries, entryPathKeys);
                pendingExtraction = null;
            }
        } catch (PackException e) {
            // Falha conhecida: descarta a extração pendente, o staging e os downloads.
            if (pendingExtraction != null) pendingExtraction.cancel(true);
            extractWorkers.shutdownNow();
            // Removes the whole .staging root, not only this version; .backup is left in place.
            AtomicInstaller.deleteTree(new File(gameDir, ".staging"));
            AtomicInstaller.deleteTree(downloads);
            throw e;
        } finally {
            // Runs on every exit, including success and failures other than PackException;
            // shutdownNow interrupts a running extraction.
            extractWorkers.shutdownNow();
        }

        InstalledState state = new InstalledState(cfg.version, cfg.gpu, entries);
        try {
            InstalledState.write(gameDir, state);
        } catch (IOException e) {
            throw new PackException("nao foi possivel gravar installed.json: "
                    + e.getMessage(), e);
        }

        // Every recorded entry must exist with its exact size. Otherwise installed.json is
        // removed, so no state file lists files that are not on disk.
        for (InstalledState.Entry entry : entries) {
            File written = PathSafety.resolveInside(gameDir, entry.path);
            if (!written.isFile() || written.length() != entry.size) {
                try { new File(gameDir, "installed.json").delete(); } catch (RuntimeException ignored) {}
                throw new PackException("verificacao final falhou: " + entry.path);
            }
        }

        // Após o manifesto bem-sucedido, staging/backups antigos não têm utilidade.
        AtomicInstaller.deleteTree(new File(gameDir, ".staging"));
        // Backups are dropped only after the manifest is written and checked.
        AtomicInstaller.deleteTree(new File(gameDir, ".backup"));
        AtomicInstaller.deleteTree(downloads);
        return state;
    }

    /**
     * Waits for one extraction, rejects paths already used by an earlier pack, commits the files
     * into gameDir, and records those that are neither internal nor generated.
     */
    private static void commitPack(Config cfg, Future<ZipPackExtractor.Result> future,
                                   int packIndex, File gameDir, File backupRoot,
                                   List<InstalledState.Entry> entries,
                                   Set<String> entryPathKeys) throws PackException {
        ZipPackExtractor.Result result;
        try {
            result = future.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interrupt into a cancellation.
            Thread.currentThread().interrupt();
            throw new CancelToken.Cancelled();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // A PackException from the worker is rethrown unchanged so its message reaches the
            // caller; other causes are wrapped.
            if (cause instanceof PackException) throw (PackException) cause;
            throw new PackException("falha na extracao: " + cause, cause);
        }
        // Cancelamento durante a extração: não publicar o resultado.
        cfg.cancel.check();
        // Rejeita caminhos que já vieram de outro pacote (comparação sem caixa).
        for (ZipPackExtractor.ExtractedFile file : result.files) {
            // Keys are added even for files later left out of entries, so internal files also may
            // not repeat across packs. This runs before commit, so a clash stops this pack before
            // it writes to gameDir.
            if (!entryPathKeys.add(file.path.toLowerCase(java.util.Locale.ROOT)))
                throw new PackException("o mesmo caminho (ou so diferente na caixa) "
                        + "aparece em dois pacotes: " + file.path);
        }

        AtomicInstaller.commit(result.files, gameDir, backupRoot, cfg.failPoint);
        for (ZipPackExtractor.ExtractedFile file : result.files) {
            if (!GameFilePolicy.isInternal(file.path) && !GameFilePolicy.isGenerated(file.path)) {
                entries.add(new InstalledState.Entry(file.path, file.size));
            }
        }
        File committedParent = result.files.isEmpty()
                ? new File(new File(gameDir, ".staging"), "x")
                : stagingDirOf(result);
        AtomicInstaller.deleteTree(committedParent);
    }

    /**
     * Relies on staged ending with the file's relative path. For "a/b.txt", depth is 2, so
     * .../stage/a/b.txt climbs to .../stage.
     */
    private static File stagingDirOf(ZipPackExtractor.Result result) {
        // Sobe do arquivo até a pasta raiz do pacote (remove a cadeia relativa).
        File dir = result.files.get(0).staged;
        int depth = result.files.get(0).path.split("/").length;
        for (int i = 0; i < depth; i++) dir = dir.getParentFile();
        return dir;
    }

    private static void report(Config cfg, String stage, String name, int index, int count,
                               long done, long total) {
        // Clamps done to the range 0 to total, because extraction can pass the estimate.
        if (cfg.listener != null)
            cfg.listener.onProgress(stage, name, index, count, Math.max(0, Math.min(done, total)), total);
    }

    private static void detail(Config cfg, String stage, String name, int index, int count,
                               long download, long downloadTotal,
                               long extract, long extractTotal) {
        // Clamped only from above.
        if (cfg.detail != null)
            cfg.detail.onDetail(stage, name, index, count,
                    Math.min(download, downloadTotal), downloadTotal,
                    Math.min(extract, extractTotal), extractTotal);
    }

    /**
     * Integer division: 5,242,879 bytes shows as 4 MB.
     */
    private static long mb(long bytes) { return bytes / (1024 * 1024); }
}
