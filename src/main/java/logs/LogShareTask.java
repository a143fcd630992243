package logs;

import android.app.Activity;

import tasks.ActivityTask;

/** Shares the logs from an Activity; mode 1 shares the game log (see ActivityTask). */
public final class LogShareTask implements Runnable {
  private final ActivityTask task;

  public LogShareTask(Activity activity, int mode) {
    task = new ActivityTask(activity, mode);
  }

  @Override
  public void run() {
    task.run();
  }
}
