/*
 * Plain stand-in for React Native's Fresco image module (the host program is not here): only its
 * presence among the registered native modules matters to the launcher.
 */
package com.facebook.react.modules.fresco;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class FrescoModule extends ReactContextBaseJavaModule {
  public FrescoModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "FrescoModule";
  }
}
