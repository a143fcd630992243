/*
 * Plain stand-in for React Native's bridge (the host program is not here): a JavaScript object
 * handed to Java. toHashMap is how the host reads a result.
 */
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
  boolean hasKey(String name);

  boolean isNull(String name);

  ReadableType getType(String name);

  double getDouble(String name);

  String getString(String name);

  boolean getBoolean(String name);

  HashMap<String, Object> toHashMap();
}
