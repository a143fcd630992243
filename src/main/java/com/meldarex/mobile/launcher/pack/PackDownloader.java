package com.meldarex.mobile.launcher.pack;

import java.io.File;

/** Download de um pacote ZIP do índice para a pasta de downloads, verificado por tamanho e SHA-256. */
public final class PackDownloader {

    /** Espera entre tentativas; injetada para os testes não dormirem. */
    public interface Sleeper { void sleep(long ms) throws InterruptedException; }

    /** Bytes recebidos (negativo quando um download ruim é desfeito). */
    public interface ByteProgress { void add(long bytes); }

    private PackDownloader() {}

    /** Baixa {@code <downloadsDir>/<packName>.zip} e devolve o arquivo já verificado. */
    public static File downloadVerified(String url, File downloadsDir, String packName, long size,
                                        String sha256, int attempts, Sleeper sleeper,
                                        final ByteProgress progress, CancelToken cancel)
            throws PackException {
        File zip = new File(downloadsDir, packName + ".zip");
        FileDownloader.downloadVerified(url, zip, size, sha256, attempts, sleeper,
                progress == null ? null : new FileDownloader.Bytes() {
                    @Override public void add(long delta) { progress.add(delta); }
                }, cancel);
        return zip;
    }
}
