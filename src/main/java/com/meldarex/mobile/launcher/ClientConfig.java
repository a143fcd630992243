package com.meldarex.mobile.launcher;

/**
 * Build-time constants for the client.
 */
public final class ClientConfig {

    private ClientConfig() {}

    /**
     * The other URLs repeat this host and are not built from BASE_URL, so changing the host means
     * editing UPDATE_URL, CACHE_MANIFEST_URL, CACHE_URL and CRASH_URL as well.
     */
    public static final String BASE_URL            = "http://203.0.113.10";
    public static final String MANIFEST_PUBKEY     = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEyS4yn4LLYrO7lVdejzcVDn3edDWrJVo5EtU0MEo1Gw6ak/qblQ2yiuXsNMMXulZIQVBwdxKTiNIPFw2waIm1vA==";
    public static final String UPDATE_URL          = "http://203.0.113.10/update.json";
    public static final String CACHE_MANIFEST_URL  = "http://203.0.113.10/cache.json";
    public static final String CACHE_URL           = "http://203.0.113.10/CRMP.zip";
    public static final long   CACHE_SIZE          = 1074673867L;

    /**
     * Written into the session marker and into every crash report. A report about an earlier
     * session carries both the marker's copy and these values, so the two can differ after an
     * update.
     */
    public static final int     VERSION_CODE       = 357;
    public static final String  VERSION_NAME       = "1.0.241";

    /** Marker file of an installed game cache. */
    public static final String  MARKER_FILE        = "data/gta.dat";

    /** Crash reports collector. */
    public static final String  CRASH_URL          = "http://203.0.113.10/crash";

    /** Setting: where crash reports go; CRASH_URL unless pointed elsewhere (a collector on this machine). */
    private static volatile String sCrashUrl = CRASH_URL;
    public static String crashUrl() { return sCrashUrl; }
    public static void setCrashUrl(String url) { sCrashUrl = url; }

    /** Setting: the signed cache manifest; CACHE_MANIFEST_URL unless pointed elsewhere. Relative file
     *  addresses in it resolve against its folder. */
    private static volatile String sCacheManifestUrl = CACHE_MANIFEST_URL;
    public static String cacheManifestUrl() { return sCacheManifestUrl; }
    public static void setCacheManifestUrl(String url) { sCacheManifestUrl = url; }

    /** One server entry. */
    public static final class Server {
        public final String name;
        public final String host;
        public final int    port;
        public Server(String name, String host, int port) {
            this.name = name; this.host = host; this.port = port;
        }
    }

    public static final Server[] SERVERS = new Server[] {
        new Server("Example Server", "203.0.113.10", 7777),
    };
}
