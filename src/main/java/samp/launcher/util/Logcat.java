/*
 * Captures the device log to logcat.log on external storage. It creates the folder, removes any
 * old log, clears the log buffer, then starts logcat writing to the file. exec does not wait for
 * either process.
 */
package samp.launcher.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class Logcat {
    public static void saveLog() {
        File dir = new File(
                Environment.getExternalStorageDirectory().getAbsolutePath().concat(
                        "/Android/com.meldarex.mobile/files/")
        );
        File logFile = new File(dir, "logcat.log");

        if(!dir.exists())
            dir.mkdirs();
        if (logFile.exists())
            logFile.delete();

        try {
            Runtime.getRuntime().exec("logcat -c");
            Runtime.getRuntime().exec("logcat -f " + logFile);
        }catch (IOException e) {
            e.printStackTrace();
        }
    }
}
