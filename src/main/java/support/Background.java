package support;

import background.BackgroundWork;

import java.util.concurrent.Executor;

/** The app's background jobs (one at a time, see BackgroundWork). */
public final class Background {
  public static final Executor executor = BackgroundWork.executor;

  private Background() { }
}
