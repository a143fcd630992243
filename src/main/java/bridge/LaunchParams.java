package bridge;

import com.facebook.react.bridge.ReadableMap;
import com.meldarex.mobile.launcher.react.SRPLauncherModule;

/**
 * launchGame's argument: {nickname, validateFiles, and either host + port (serverName optional),
 * or serverId, or neither (the first hosted server); password optional}. Types are checked here,
 * values by the module.
 */
public final class LaunchParams {
  public final String nickname;
  public final String host;
  public final double port;
  public final String serverId;
  public final String serverName;
  public final String password;
  public final boolean validateFiles;

  private LaunchParams(ReadableMap map) throws LauncherException {
    nickname = SRPLauncherModule.readString(map, "nickname");
    validateFiles = SRPLauncherModule.readValidateFiles(map);
    host = optionalString(map, "host");
    port = host == null ? 0 : SRPLauncherModule.readPort(map);
    serverId = optionalString(map, "serverId");
    serverName = optionalString(map, "serverName");
    password = optionalString(map, "password");
  }

  public static LaunchParams fromMap(ReadableMap map) throws LauncherException {
    if (map == null) {
      throw new LauncherException("E_INVALID_ARGUMENT", "Launch request is required");
    }
    return new LaunchParams(map);
  }

  static String optionalString(ReadableMap map, String key) throws LauncherException {
    return SRPLauncherModule.hasEntry(map, key) ? SRPLauncherModule.readString(map, key) : null;
  }
}
