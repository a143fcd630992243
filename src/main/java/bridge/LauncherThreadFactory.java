/*
 * Builds pool threads named launcher-bridge-N, with N taken from an atomic counter so concurrent
 * calls never share a number.
 */
package bridge;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Daemon worker threads "launcher-bridge-N", numbered from the given first number. */
public final class LauncherThreadFactory implements ThreadFactory {
  private final AtomicInteger next;

  public LauncherThreadFactory(int first) {
    next = new AtomicInteger(first);
  }

  @Override
  public Thread newThread(Runnable work) {
    Thread thread = new Thread(work, "launcher-bridge-" + next.getAndIncrement());
    // Daemon, so these workers alone do not keep the JVM alive.
    thread.setDaemon(true);
    return thread;
  }
}
