package game;

import android.app.Activity;
import android.content.Intent;
import android.util.AtomicFile;

import com.meldarex.mobile.game.SAMP;
import com.meldarex.mobile.launcher.pack.IniFix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/** Starts the game: the connection keys go into SAMP/settings.ini, then the game activity runs. */
public final class Game {
  /** The password travels as UTF-8 bytes after a one-byte length. */
  private static final int MAX_PASSWORD_BYTES = 255;

  private Game() { }

  public static boolean isValidPassword(String password) {
    return password != null && password.indexOf('\0') < 0
        && password.getBytes(StandardCharsets.UTF_8).length <= MAX_PASSWORD_BYTES;
  }

  /**
   * Writes [client] name, host and port (the rest of the file is kept) and starts SAMP with the
   * connection it queues (samp.host, samp.port, samp.nickname, samp.password). Throws a
   * RuntimeException when settings.ini cannot be written or the activity cannot start.
   */
  public static void launch(Activity activity, String host, int port, String nickname, String password) {
    File settings = new File(activity.getExternalFilesDir(null), "SAMP/settings.ini");
    AtomicFile file = new AtomicFile(settings);
    FileOutputStream out = null;
    try {
      String ini = new String(file.readFully(), StandardCharsets.UTF_8);
      ini = IniFix.enforce(ini, "client", "name", nickname);
      ini = IniFix.enforce(ini, "client", "host", host);
      ini = IniFix.enforce(ini, "client", "port", String.valueOf(port));
      out = file.startWrite();
      out.write(ini.getBytes(StandardCharsets.UTF_8));
      file.finishWrite(out);
    } catch (IOException error) {
      if (out != null) {
        file.failWrite(out);
      }
      throw new UncheckedIOException("Unable to write " + settings, error);
    }
    activity.startActivity(new Intent(activity, SAMP.class)
        .putExtra("samp.host", host)
        .putExtra("samp.port", port)
        .putExtra("samp.nickname", nickname)
        .putExtra("samp.password", password));
  }
}
