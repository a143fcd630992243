/*
 * Plain stand-in for React Native's bridge (the host program is not here): the application
 * context a module gets. It knows the host's current Activity (onHostResume) and the native
 * modules the host registered (in React Native these come from the CatalystInstance).
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReactApplicationContext extends ContextWrapper {
  private final Map<Class<?>, Object> modules = new ConcurrentHashMap<>();
  private volatile Activity currentActivity;

  public ReactApplicationContext(Context context) {
    super(context.getApplicationContext());
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void registerNativeModule(ReactContextBaseJavaModule module) {
    modules.put(module.getClass(), module);
  }

  public <T> T getNativeModule(Class<T> type) {
    return type.cast(modules.get(type));
  }
}
