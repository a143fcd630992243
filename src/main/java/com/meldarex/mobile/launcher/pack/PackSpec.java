package com.meldarex.mobile.launcher.pack;

/**
 * Um pacote do índice. Sem Zip64: cada ZIP deve ter menos de 4 GB.
 */
public final class PackSpec {
    public final String name;
    public final int gpu;
    /** URL crua do índice: http(s) absoluta ou caminho absoluto no host. */
    public final String url;
    public final long size;
    public final String sha256;   // lowercase validado
    public final long unpacked;   // <= 0 = desconhecido -> estimar por size

    public PackSpec(String name, int gpu, String url, long size,
                    String sha256, long unpacked) throws PackException {
        if (name == null || !name.matches("[A-Za-z0-9._-]{1,64}"))
            throw new PackException("nome de pacote invalido: " + name);
        // GPU ids run from 0 to 3.
        if (gpu < 0 || gpu > 3)
            throw new PackException("gpu invalida no pacote " + name + ": " + gpu);
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://")
                || url.startsWith("/")))
            throw new PackException("url invalida no pacote " + name);
        // 4294967295 is 2^32 - 1, the largest size a ZIP without Zip64 can record; that value
        // itself is also rejected.
        if (size <= 0 || size >= 4294967295L)
            throw new PackException("tamanho invalido no pacote " + name
                    + " (sem Zip64: < 4 GB)");
        if (!Hex.isSha256(sha256))
            throw new PackException("sha256 invalido no pacote " + name);
        this.name = name;
        this.gpu = gpu;
        this.url = url;
        this.size = size;
        this.sha256 = sha256.toLowerCase(java.util.Locale.ROOT);
        this.unpacked = unpacked;
    }

    /** Valor real se declarado; senão zip * 1.2. */
    public long estimatedUnpacked() {
        // Integer division: size 1000 gives 1200, and size 4 gives 4.
        return unpacked > 0 ? unpacked : size + size / 5;
    }
}
