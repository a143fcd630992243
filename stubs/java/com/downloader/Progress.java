// Small working replacement for the PRDownloader library (not served here), with only the
// members the app calls.
package com.downloader;

public final class Progress {
    public final long currentBytes;
    /** From Content-Length; -1 when the server does not send it. */
    public final long totalBytes;

    Progress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }
}
