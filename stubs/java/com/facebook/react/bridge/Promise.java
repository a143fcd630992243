/*
 * Plain stand-in for React Native's bridge (the host program is not here): settles a JavaScript
 * promise once (later calls are ignored, as in React Native). It records the value or the
 * rejection; await lets the host wait for it.
 */
package com.facebook.react.bridge;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class Promise {
  private final CountDownLatch settled = new CountDownLatch(1);
  private volatile Object value;
  private volatile String code;
  private volatile String message;

  public void resolve(Object result) {
    settle(result, null, null);
  }

  public void reject(String rejectCode, String rejectMessage) {
    settle(null, rejectCode, rejectMessage);
  }

  public void reject(String rejectCode, String rejectMessage, Throwable cause) {
    settle(null, rejectCode, rejectMessage);
  }

  private synchronized void settle(Object result, String rejectCode, String rejectMessage) {
    if (settled.getCount() == 0) {
      return;
    }
    value = result;
    code = rejectCode;
    message = rejectMessage;
    settled.countDown();
  }

  /** True once settled, waiting at most the given time. */
  public boolean await(long millis) throws InterruptedException {
    return settled.await(millis, TimeUnit.MILLISECONDS);
  }

  public Object value() { return value; }

  /** The rejection code, or null when resolved. */
  public String code() { return code; }

  public String message() { return message; }
}
