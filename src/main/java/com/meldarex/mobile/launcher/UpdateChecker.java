/*
 * Checks for a newer launcher build, asks the user, downloads the APK, verifies it and hands it to
 * the system installer. The manifest comes from ManifestSig and its versionCode is compared with
 * ClientConfig.VERSION_CODE. Network work runs on named background threads, and every dialog or
 * progress change is posted back through mUi to the main thread. The flow runs ask, then download,
 * which calls fetchApk and then install; checkFirst also passes a continuation that runs when
 * there is no update or the user declines it.
 */
package com.meldarex.mobile.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Проверка обновлений лаунчера.
 *  - checkFirst()        — проверка с продолжением через onProceed, если обновления нет или оно отложено.
 *  - checkInBackground() — в фоне, диалог только при наличии новой версии.
 * APK сохраняется в externalCacheDir и открывается установщиком через ACTION_VIEW.
 */
final class UpdateChecker {

    private static final String TAG = "CRMP-Update";

    /**
     * Applies only to connecting; fetchApk sets a separate 60-second read timeout for the APK
     * body.
     */
    private static final int    TIMEOUT  = 15000;
    private static final String APK_NAME = "update.apk";

    private final Activity mAct;
    /**
     * Bound to the main looper so worker threads can post dialog and progress updates, which must
     * run on the UI thread.
     */
    private final Handler  mUi = new Handler(Looper.getMainLooper());

    UpdateChecker(Activity act) {
        mAct = act;
    }

    /** Если на сервере версия новее — диалог «Обновить / Потом», «Потом» продолжает через onProceed.
     *  Иначе onProceed вызывается сразу. */
    void checkFirst(final Runnable onProceed) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject info = fetchManifest();
                // A failed fetch (null) counts as "not newer", so onProceed still runs when the
                // server is unreachable; a missing versionCode reads as 0.
                final boolean newer = info != null
                        && info.optInt("versionCode", 0) > ClientConfig.VERSION_CODE;
                mUi.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!newer) {
                            onProceed.run();
                            return;
                        }
                        // onProceed becomes ask's onSkip, so "Later" or cancelling continues
                        // startup, while "Update" does not call it.
                        ask(info, onProceed);
                    }
                });
            }
        }, "update-check-first").start();
    }

    /** Проверка в фоне; диалог показывается только если есть новая версия */
    void checkInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject info = fetchManifest();
                // With no manifest, nothing is shown and the failure is not reported to the user.
                if (info == null) return;

                int versionCode = info.optInt("versionCode", 0);
                if (versionCode <= ClientConfig.VERSION_CODE) {
                    Log.i(TAG, "обновление не нужно: на сервере " + versionCode
                            + ", у нас " + ClientConfig.VERSION_CODE);
                    return;
                }
                mUi.post(new Runnable() {
                    @Override
                    public void run() {
                        // With a null onSkip, declining just closes the dialog.
                        ask(info, null);
                    }
                });
            }
        }, "update-check").start();
    }

    /** Скачивает update.json через {@link ManifestSig} */
    private JSONObject fetchManifest() {
        return ManifestSig.fetch(mAct, ClientConfig.UPDATE_URL).json;
    }

    private void ask(JSONObject info, final Runnable onSkip) {
        // Skips the dialog if the activity is already closing, since the dialog would attach to
        // its window.
        if (mAct.isFinishing()) return;
        String version = info.optString("versionName", "?");
        long   size    = info.optLong("size", 0);
        String notes   = info.optString("notes", "");

        StringBuilder msg = new StringBuilder("Доступна версия ").append(version);
        // Integer division rounds down: 5,500,000 bytes shows as 5 MB, and anything under 1 MiB
        // shows 0.
        if (size > 0) msg.append("  ·  ").append(size / (1024 * 1024)).append(" МБ");
        if (!notes.isEmpty()) msg.append("\n\n").append(notes);

        new AlertDialog.Builder(mAct)
                .setTitle("Обновление")
                .setMessage(msg.toString())
                .setPositiveButton("Обновить", (d, w) -> download(info))
                .setNegativeButton("Потом", (d, w) -> {
                    if (onSkip != null) onSkip.run();
                })
                .setOnCancelListener(d -> {
                    if (onSkip != null) onSkip.run();
                })
                .show();
    }

    private void download(JSONObject info) {
        final ProgressDialog pd = new ProgressDialog(mAct);
        pd.setTitle("Загрузка обновления");
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The dialog cannot be dismissed during the download, and its maximum of 100 matches the
        // percentages posted by fetchApk.
        pd.setCancelable(false);
        pd.setMax(100);
        pd.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The fixed name means each download reuses the same file in the external cache.
                final File out = new File(mAct.getExternalCacheDir(), APK_NAME);
                final String err = fetchApk(info, out, pd);
                mUi.post(new Runnable() {
                    @Override
                    public void run() {
                        pd.dismiss();
                        if (err == null) install(out);
                        else new AlertDialog.Builder(mAct)
                                .setTitle("Не получилось")
                                .setMessage(err)
                                .setPositiveButton("Ладно", null)
                                .show();
                    }
                });
            }
        }, "update-download").start();
    }

    /** @return null при успехе, иначе сообщение об ошибке. Сверяет файл с sha256 из манифеста; без него не скачивает. */
    private String fetchApk(JSONObject info, File out, ProgressDialog pd) {
        HttpURLConnection conn = null;
        try {
            // A failed delete is only logged, because FileOutputStream below overwrites the file
            // anyway.
            if (out.exists() && !out.delete()) {
                Log.w(TAG, "прошлый файл обновления не удалён");
            }
            String expected = info.optString("sha256", "");
            // With no checksum the download is refused before any network request, so an unchecked
            // APK never reaches install.
            if (expected.isEmpty()) {
                Log.w(TAG, "в манифесте нет sha256");
                return "Не удалось проверить обновление: нет контрольной суммы.";
            }
            // getString throws if "url" is missing; the catch below turns that into an error
            // message.
            conn = (HttpURLConnection) new URL(info.getString("url")).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(60000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return "Сервер ответил " + conn.getResponseCode();

            // The manifest size is preferred; otherwise Content-Length is used, which is -1 when
            // unknown, and a value of 0 or less turns off progress updates.
            long totalSize = info.optLong("size", conn.getContentLength());
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream is = conn.getInputStream();
                 OutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[64 * 1024];
                long downloaded = 0;
                int n;
                while ((n = is.read(buf)) > 0) {
                    os.write(buf, 0, n);
                    digest.update(buf, 0, n);
                    downloaded += n;
                    if (totalSize > 0) {
                        // Example: 3,000,000 of 12,000,000 bytes gives 25; min caps the value at
                        // 100 when the manifest understates the size.
                        final int pct = (int) Math.min(100, (downloaded * 100) / totalSize);
                        mUi.post(new Runnable() {
                            @Override
                            public void run() {
                                pd.setProgress(pct);
                            }
                        });
                    }
                }
            }
            StringBuilder actual = new StringBuilder();
            // Builds two lowercase hex digits per byte; the comparison ignores case so an
            // uppercase manifest value still matches.
            for (byte b : digest.digest()) actual.append(String.format("%02x", b));
            if (!expected.equalsIgnoreCase(actual.toString())) {
                // The mismatched file is removed so it is never offered for installation.
                if (!out.delete()) Log.w(TAG, "битый файл не удалён");
                return "Файл скачался поврежденным. Попробуйте еще раз.";
            }
            return null;
        } catch (Exception e) {
            Log.w(TAG, "загрузка не удалась", e);
            // The message includes the exception's class and text, shown as-is in the error
            // dialog.
            return "Не удалось скачать: " + e;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private void install(File apk) {
        try {
            // The authority must match a FileProvider the app declares and the file must lie in a
            // path it exposes; otherwise this throws and the catch shows the settings hint.
            Uri uri = FileProvider.getUriForFile(mAct, mAct.getPackageName() + ".provider", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Lets the installer read the content URI, which it could not open without this grant.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mAct.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "установка не запустилась", e);
            new AlertDialog.Builder(mAct)
                    .setTitle("Не получилось")
                    .setMessage("Android не дал запустить установку: " + e
                            + "\n\nРазрешите установку из этого приложения в настройках.")
                    .setPositiveButton("Ладно", null)
                    .show();
        }
    }
}
