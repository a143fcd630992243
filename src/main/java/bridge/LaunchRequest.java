package bridge;

/** A checked launch: the server to join, the nickname and the server password ("" for none). */
public final class LaunchRequest {
  public final ServerRecord server;
  public final String nickname;
  public final String password;

  public LaunchRequest(ServerRecord server, String nickname, String password) {
    this.server = server;
    this.nickname = nickname;
    this.password = password;
  }
}
