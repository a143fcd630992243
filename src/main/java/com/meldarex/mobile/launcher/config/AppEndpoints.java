package com.meldarex.mobile.launcher.config;

import android.content.Context;

import com.meldarex.mobile.launcher.ClientConfig;

/**
 * Addresses of the launcher's lists and files on the game's web host: the remote client config
 * (client_config, with url_cache_files), samp.json, and the per-file download folders. All are
 * built from one setting, the host root ({@link ClientConfig#BASE_URL} unless pointed elsewhere).
 * The Context is the callers' screen or worker; the addresses do not depend on it.
 */
public final class AppEndpoints {

    private static volatile String base = ClientConfig.BASE_URL;

    private AppEndpoints() {}

    /** Setting: the host root the addresses are built on (a mirror, a server on this machine). */
    public static void setBaseUrl(String url) {
        base = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static String clientConfigUrl(Context ctx) {
        return base + "/gta/launcher/config.json";
    }

    public static String sampJsonUrl(Context ctx) {
        return base + "/gta/launcher/samp.json";
    }

    /** A SAMP/ file listed by samp.json; encodedPath is already percent-encoded per segment. */
    public static String sampFileUrl(Context ctx, String encodedPath) {
        return base + "/gta/samp/" + encodedPath;
    }

    /** A game file listed by files.json; encodedPath is already percent-encoded per segment. */
    public static String fileUrl(Context ctx, String encodedPath) {
        return base + "/gamecache/files/" + encodedPath;
    }
}
