/* Plain stand-in for React Native's bridge (the host program is not here): a value's JavaScript type. */
package com.facebook.react.bridge;

public enum ReadableType {
  Null, Boolean, Number, String, Map, Array
}
