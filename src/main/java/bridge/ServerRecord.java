/*
 * Holds one server entry as public final fields, each set once by the constructor from its
 * parameter of the same name.
 */
package bridge;

/** One multiplayer server as the launcher lists it; pingMs is null when not measured. */
public final class ServerRecord {
  public final int id;
  public final String name;
  public final String host;
  public final int port;
  public final int players;
  public final int maxPlayers;
  public final boolean passwordRequired;
  public final Long pingMs;
  public final String mode;
  public final String language;
  public final String status;
  public final String source;
  public final boolean favorite;
  public final boolean queried;

  /**
   * Arguments are stored as given, with no checks. Callers must keep this exact order: several
   * neighbouring parameters share a type (int, String, boolean), so swapping them still compiles
   * but puts values in the wrong fields.
   */
  public ServerRecord(int id, String name, String host, int port, int players, int maxPlayers,
      boolean passwordRequired, Long pingMs, String mode, String language, String status,
      String source, boolean favorite, boolean queried) {
    this.id = id;
    this.name = name;
    this.host = host;
    this.port = port;
    this.players = players;
    this.maxPlayers = maxPlayers;
    this.passwordRequired = passwordRequired;
    this.pingMs = pingMs;
    this.mode = mode;
    this.language = language;
    this.status = status;
    this.source = source;
    this.favorite = favorite;
    this.queried = queried;
  }
}
