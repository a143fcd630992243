/* Plain stand-in for React Native's bridge (the host program is not here): a map Java fills. */
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
  void putNull(String key);

  void putBoolean(String key, boolean value);

  void putDouble(String key, double value);

  void putInt(String key, int value);

  void putString(String key, String value);

  void putMap(String key, ReadableMap value);
}
