package bridge;

/** The querying thread was interrupted while it waited for the answer. */
public final class QueryInterruptedException extends Exception {
  public QueryInterruptedException(String message) {
    super(message);
  }
}
