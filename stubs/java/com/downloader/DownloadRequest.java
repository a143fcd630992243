// Small working replacement for the PRDownloader library (not served here), with only the
// members the app calls.
package com.downloader;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One download: GETs the URL into dirPath/fileName + ".temp" and renames it to dirPath/fileName
 * when the whole body has arrived. Listeners are called on the main thread.
 */
public final class DownloadRequest {
    private static final String TAG = "PRDownloader";
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private static final int MAX_REDIRECTS = 10;
    private static final long PROGRESS_INTERVAL_NANOS = 100_000_000L;

    private final String url;
    private final String dirPath;
    private final String fileName;
    private OnStartOrResumeListener onStartOrResumeListener;
    private OnPauseListener onPauseListener; // kept only: this replacement never pauses
    private OnCancelListener onCancelListener; // kept only: this replacement never cancels
    private OnProgressListener onProgressListener;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        onStartOrResumeListener = listener;
        return this;
    }

    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        onPauseListener = listener;
        return this;
    }

    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        onCancelListener = listener;
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        onProgressListener = listener;
        return this;
    }

    /** Queues the download and returns its id; the listener gets completion or an error. */
    public int start(OnDownloadListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        PRDownloaderConfig config = PRDownloader.config;
        PRDownloader.EXECUTOR.execute(() -> run(main, config, listener));
        // This stub takes each id from a running counter, so every call gets a new one.
        // PRDownloader instead derives the id from the URL, folder and file name, so the same
        // download always gets the same id.
        return NEXT_ID.incrementAndGet();
    }

    private void run(Handler main, PRDownloaderConfig config, OnDownloadListener listener) {
        OnStartOrResumeListener started = onStartOrResumeListener;
        if (started != null) {
            main.post(started::onStartOrResume);
        }
        File temp = new File(dirPath, fileName + ".temp");
        Error error;
        try {
            if (download(main, config, temp)) {
                main.post(listener::onDownloadComplete);
                return;
            }
            error = new Error(true, false);
        } catch (IOException e) {
            Log.w(TAG, "Download failed: " + url, e);
            error = new Error(false, true);
        } catch (RuntimeException e) {
            Log.w(TAG, "Download failed: " + url, e);
            error = new Error(false, false);
        }
        temp.delete();
        Error result = error;
        main.post(() -> listener.onError(result));
    }

    /** Returns false when the server answers with an error (or unfollowed redirect) status. */
    private boolean download(Handler main, PRDownloaderConfig config, File temp) throws IOException {
        HttpURLConnection connection = connect(config);
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                Log.w(TAG, "HTTP " + status + " for " + url);
                return false;
            }
            File dir = temp.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            long total = connection.getContentLengthLong();
            long current = 0;
            long reported = System.nanoTime();
            try (InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16 * 1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    current += n;
                    if (System.nanoTime() - reported >= PROGRESS_INTERVAL_NANOS) {
                        reported = System.nanoTime();
                        progress(main, current, total);
                    }
                }
            }
            if (total >= 0 && current != total) {
                throw new IOException("Got " + current + " of " + total + " bytes");
            }
            progress(main, current, total);
            File file = new File(dirPath, fileName);
            if (file.exists() && !file.delete() || !temp.renameTo(file)) {
                throw new IOException("Cannot move " + temp + " to " + file);
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    /** Opens the URL, following redirects (also between http and https) itself. */
    private HttpURLConnection connect(PRDownloaderConfig config) throws IOException {
        URL target = new URL(url);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) target.openConnection();
            connection.setConnectTimeout(config.connectTimeout);
            connection.setReadTimeout(config.readTimeout);
            connection.setInstanceFollowRedirects(false);
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (status < 300 || status >= 400 || location == null || redirects == MAX_REDIRECTS) {
                return connection;
            }
            connection.disconnect();
            target = new URL(target, location);
        }
    }

    private void progress(Handler main, long current, long total) {
        OnProgressListener listener = onProgressListener;
        if (listener != null) {
            Progress progress = new Progress(current, total);
            main.post(() -> listener.onProgress(progress));
        }
    }
}
