package bridge;

/** The server sent no answer to the info query in time. */
public final class QueryTimeoutException extends Exception {
  public QueryTimeoutException(String message) {
    super(message);
  }
}
