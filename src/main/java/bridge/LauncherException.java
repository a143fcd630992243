package bridge;

/** A launcher bridge failure; code is the promise rejection code JavaScript sees (E_...). */
public class LauncherException extends Exception {
  public final String code;

  public LauncherException(String code, String message) {
    super(message);
    this.code = code;
  }

  public LauncherException(String code, String message, Throwable cause) {
    super(message, cause);
    this.code = code;
  }
}
