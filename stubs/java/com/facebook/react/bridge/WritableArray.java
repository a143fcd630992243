/*
 * Plain stand-in for React Native's bridge (the host program is not here): an array Java fills.
 * toArrayList is how the host reads it.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface WritableArray {
  void pushMap(ReadableMap map);

  ArrayList<Object> toArrayList();
}
