package bridge;

/** The server's answer is not a well-formed info reply. */
public final class QueryProtocolException extends Exception {
  public QueryProtocolException(String message) {
    super(message);
  }
}
