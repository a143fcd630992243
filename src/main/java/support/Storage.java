package support;

import android.content.Context;

import com.meldarex.mobile.launcher.util.ConfigValidator;

import ini.IniFile;

import java.io.IOException;
import java.io.OutputStream;

/** The game's files in external storage. */
public final class Storage {
  private Storage() { }

  /** Restores SAMP/settings.ini from the APK when it is missing or broken. */
  public static void ensureInstalled(Context context) {
    ConfigValidator.validateConfigFiles(context);
  }

  /** The file's text, written when asked. */
  public static Output serialize(IniFile ini) {
    return ini::store;
  }

  public interface Output {
    void write(OutputStream output) throws IOException;
  }
}
