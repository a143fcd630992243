// Small working replacement for the PRDownloader library (not served here), with only the
// members the app calls.
package com.downloader;

public final class Error {
    private final boolean serverError;
    private final boolean connectionError;

    Error(boolean serverError, boolean connectionError) {
        this.serverError = serverError;
        this.connectionError = connectionError;
    }

    /** The server answered with an HTTP error status. */
    public boolean isServerError() {
        return serverError;
    }

    /** The connection, or reading or writing the data, failed (an IOException). */
    public boolean isConnectionError() {
        return connectionError;
    }
}
