package core;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The crash client (CrashReporter.client): hands a crash report file to Crashlytics as one
 * log entry, under a title line.
 */
public final class CrashClient {
    public void sendFile(String title, File file) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                text.write(buffer, 0, read);
            }
        }
        FirebaseCrashlytics.getInstance().log(title + "\n" + text.toString(StandardCharsets.UTF_8.name()));
    }
}
