// Small working replacement for the PRDownloader library (not served here), with only the
// members the app calls.
package com.downloader;

public interface OnProgressListener {
    void onProgress(Progress progress);
}
