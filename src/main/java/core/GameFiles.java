package core;

import android.content.Context;
import android.net.Uri;

import com.meldarex.mobile.launcher.config.AppEndpoints;
import com.meldarex.mobile.launcher.pack.AtomicInstaller;
import com.meldarex.mobile.launcher.pack.CancelToken;
import com.meldarex.mobile.launcher.pack.FileDownloader;
import com.meldarex.mobile.launcher.pack.GameFilePolicy;
import com.meldarex.mobile.launcher.pack.InstalledState;
import com.meldarex.mobile.launcher.pack.PackException;
import com.meldarex.mobile.launcher.pack.PathSafety;
import com.meldarex.mobile.launcher.pack.RepairEngine;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import progress.ProgressCallback;

/**
 * The game files check behind GameFilesWorker: the files of the installed state (installed.json)
 * that are gone or have another size, their download from the game host (AppEndpoints.fileUrl),
 * and the clean-up of download leftovers. An interrupt of the downloading thread stops the
 * download with an InterruptedIOException.
 */
public final class GameFiles {
    private static final int ATTEMPTS = 3;
    /** The download folder under the game folder; removed by finish. */
    private static final String TEMP = GameFilePolicy.DIR_DOWNLOADS + "/game-files";

    private GameFiles() {}

    /** Files listed in installed.json that are absent or of another size; empty without installed.json. */
    public static ArrayList<InstalledState.Entry> listMissing(File extDir) throws PackException {
        ArrayList<InstalledState.Entry> missing = new ArrayList<>();
        InstalledState state = InstalledState.read(extDir);
        if (state == null) return missing;
        for (InstalledState.Entry e : state.files) {
            File f = PathSafety.resolveInside(extDir, e.path);
            if (!f.isFile() || f.length() != e.size) missing.add(e);
        }
        return missing;
    }

    /** Downloads each file to a temporary file, checks its size, then moves it into place. */
    public static void download(ArrayList<InstalledState.Entry> missing, final ProgressCallback cb)
            throws PackException, IOException {
        Context ctx = cb.context;
        File root = ctx.getExternalFilesDir(null);
        long sum = 0;
        for (InstalledState.Entry e : missing) sum += e.size;
        final long total = sum;
        final long[] done = {0};
        final CancelToken cancel = new CancelToken();
        for (InstalledState.Entry e : missing) {
            File target = PathSafety.resolveInside(root, e.path);
            File tmp = new File(root, TEMP + "/file.tmp");
            try {
                FileDownloader.downloadVerified(AppEndpoints.fileUrl(ctx, Uri.encode(e.path, "/")), tmp,
                        e.size, "", ATTEMPTS, Thread::sleep, delta -> {
                            done[0] += delta;
                            cb.onProgress(done[0], total);
                            if (Thread.currentThread().isInterrupted()) cancel.cancel();
                        }, cancel);
            } catch (CancelToken.Cancelled c) {
                throw new InterruptedIOException("game file download stopped: " + e.path);
            }
            target.getParentFile().mkdirs();
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Removes the download folder and stray partial files under texdb/ and SAMP/. */
    public static void finish(File extDir) {
        AtomicInstaller.deleteTree(new File(extDir, TEMP));
        RepairEngine.cleanStrayTemp(extDir);
    }

    /** The body of a small text document (at most 2 MiB). */
    public static String fetch(String url) throws PackException {
        return FileDownloader.fetchText(url, 2 << 20, ATTEMPTS, Thread::sleep, new CancelToken());
    }
}
