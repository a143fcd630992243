/*
 * Plain stand-in for React Native's bridge (the host program is not here): the base of a native
 * module, holding its context; invalidate is the teardown hook the host calls.
 */
package com.facebook.react.bridge;

import android.app.Activity;

public abstract class ReactContextBaseJavaModule {
  private final ReactApplicationContext reactContext;

  protected ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    this.reactContext = reactContext;
  }

  public abstract String getName();

  protected final Activity getCurrentActivity() {
    return reactContext.getCurrentActivity();
  }

  public void invalidate() {
  }
}
