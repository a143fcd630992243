/*
 * Turns a settings map into nullable fields, where null means "leave unchanged". fromMap rejects a
 * null map. The constructor reads each key through the module's typed readers and throws
 * LauncherException for an over-long nickname or unknown version text, so no half-checked update
 * is ever returned.
 */
package bridge;

import com.facebook.react.bridge.ReadableMap;
import com.meldarex.mobile.launcher.react.SRPLauncherModule;

/**
 * setLauncherSettings' argument; a missing or null key leaves that setting unchanged. The game
 * version comes as its text ("clientVersion") and is stored as its index; numbers are stored as
 * given (reading shows an unsupported fpsLimit as 60).
 */
public final class SettingsUpdate {
  public final String nickname;
  /**
   * Index of the game version found by findGameVersion, not the text the caller sent.
   */
  public final Integer version;
  public final Integer fpsLimit;
  public final Integer messageCount;
  public final Boolean modifiedData;
  public final Boolean aml;
  public final Boolean monetLoader;
  public final Boolean voice;
  public final Boolean cleo;
  public final Boolean timestamp;

  private SettingsUpdate(ReadableMap map) throws LauncherException {
    nickname = LaunchParams.optionalString(map, "nickname");
    // String.length counts UTF-16 units, so 24 characters pass and 25 fail.
    if (nickname != null && nickname.length() > 24) {
      throw new LauncherException("E_INVALID_ARGUMENT", "Nickname cannot exceed 24 characters");
    }
    String versionText = LaunchParams.optionalString(map, "clientVersion");
    // A negative result from findGameVersion is treated as text it does not know, and the next
    // check rejects it.
    version = versionText == null ? null : SRPLauncherModule.findGameVersion(versionText);
    if (version != null && version < 0) {
      throw new LauncherException("E_INVALID_ARGUMENT", "Unknown client version: " + versionText);
    }
    fpsLimit = optionalInteger(map, "fpsLimit");
    messageCount = optionalInteger(map, "messageCount");
    modifiedData = SRPLauncherModule.readOptionalBoolean(map, "modifiedData");
    aml = SRPLauncherModule.readOptionalBoolean(map, "aml");
    monetLoader = SRPLauncherModule.readOptionalBoolean(map, "monetLoader");
    voice = SRPLauncherModule.readOptionalBoolean(map, "voice");
    cleo = SRPLauncherModule.readOptionalBoolean(map, "cleo");
    timestamp = SRPLauncherModule.readOptionalBoolean(map, "timestamp");
  }

  public static SettingsUpdate fromMap(ReadableMap map) throws LauncherException {
    if (map == null) {
      throw new LauncherException("E_INVALID_ARGUMENT", "Settings are required");
    }
    return new SettingsUpdate(map);
  }

  /**
   * Reads the key only when hasEntry holds; otherwise it returns null, meaning no change.
   */
  private static Integer optionalInteger(ReadableMap map, String key) throws LauncherException {
    return SRPLauncherModule.hasEntry(map, key) ? SRPLauncherModule.readInteger(map, key) : null;
  }
}
