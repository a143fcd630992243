/*
 * Estimates the disk space needed to install a list of packs and compares a free-byte count
 * against it.
 */
package com.meldarex.mobile.launcher.pack;

import java.util.List;

public final class DiskSpace {
    /** Margem de segurança somada ao espaço exigido (200 MiB). */
    public static final long MARGIN_BYTES = 200L * 1024 * 1024;

    private DiskSpace() {}

    public static long required(List<PackSpec> packs) {
        long total = MARGIN_BYTES;
        for (PackSpec p : packs) {
            // Each pack adds its download size plus its estimated unpacked size, so an empty list
            // needs only the margin.
            total += p.size + p.estimatedUnpacked();
        }
        return total;
    }
    public static boolean enough(long freeBytes, List<PackSpec> packs) {
        return freeBytes >= required(packs);
    }
}
