package core;

import org.json.JSONObject;

/** Reads the remote client_config object (the launcher's config.json). */
public final class ClientConfig {
    private ClientConfig() {}

    /** The lowest app version code the game servers still accept ("min_version_code"); 0 when not given. */
    public static long requiredVersionCode(JSONObject clientConfig) {
        return clientConfig.optLong("min_version_code", 0);
    }
}
