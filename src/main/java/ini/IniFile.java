package ini;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ini4j.Ini;

/**
 * The game's settings.ini, read and written with ini4j. put writes into [client], the section
 * that holds the connection keys.
 */
public final class IniFile {
  private final Ini ini;

  public IniFile(InputStream input) throws IOException {
    ini = new Ini(input);
  }

  public String get(String section, String key) {
    return ini.get(section, key);
  }

  /** The section, or null when the file has none. */
  public Object get(String section) {
    return ini.get(section);
  }

  public void put(String value, String key) {
    ini.put("client", key, value);
  }

  public void store(OutputStream output) throws IOException {
    ini.store(output);
  }
}
