package bridge;

/** Work run on the launcher bridge's pool; its result resolves the promise. */
public interface BridgeTask {
  Object run() throws Exception;
}
