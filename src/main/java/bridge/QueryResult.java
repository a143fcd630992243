package bridge;

/** A server's info reply; platform is the game mode text the server reports. */
public final class QueryResult {
  public final String name;
  public final String platform;
  public final String language;
  public final int players;
  public final int maxPlayers;
  public final boolean passwordRequired;

  QueryResult(String name, String platform, String language, int players, int maxPlayers,
      boolean passwordRequired) {
    this.name = name;
    this.platform = platform;
    this.language = language;
    this.players = players;
    this.maxPlayers = maxPlayers;
    this.passwordRequired = passwordRequired;
  }
}
