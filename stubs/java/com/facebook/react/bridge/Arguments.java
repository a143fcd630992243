/*
 * Plain stand-in for React Native's bridge (the host program is not here): makes maps and arrays
 * backed by Java collections. Numbers are kept as Double, as they cross to JavaScript.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds maps and arrays that live wholly in Java, where React Native's createMap and createArray
 * return natively backed ones. toHashMap and toArrayList copy their entries and turn each nested
 * map into a plain HashMap.
 */
public final class Arguments {
  private Arguments() { }

  public static WritableMap createMap() {
    return new JavaMap();
  }

  public static WritableArray createArray() {
    return new JavaArray();
  }

  private static Object plain(Object value) {
    return value instanceof ReadableMap ? ((ReadableMap) value).toHashMap() : value;
  }

  private static final class JavaMap implements WritableMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override public boolean hasKey(String name) { return values.containsKey(name); }
    @Override public boolean isNull(String name) { return values.get(name) == null; }

    @Override public ReadableType getType(String name) {
      Object value = values.get(name);
      if (value == null) return ReadableType.Null;
      if (value instanceof Boolean) return ReadableType.Boolean;
      if (value instanceof Double) return ReadableType.Number;
      if (value instanceof String) return ReadableType.String;
      return ReadableType.Map;
    }

    @Override public double getDouble(String name) { return (Double) values.get(name); }
    @Override public String getString(String name) { return (String) values.get(name); }
    @Override public boolean getBoolean(String name) { return (Boolean) values.get(name); }

    @Override public HashMap<String, Object> toHashMap() {
      HashMap<String, Object> copy = new HashMap<>();
      for (Map.Entry<String, Object> entry : values.entrySet()) {
        copy.put(entry.getKey(), plain(entry.getValue()));
      }
      return copy;
    }

    @Override public void putNull(String key) { values.put(key, null); }
    @Override public void putBoolean(String key, boolean value) { values.put(key, value); }
    @Override public void putDouble(String key, double value) { values.put(key, value); }
    @Override public void putInt(String key, int value) { values.put(key, (double) value); }
    @Override public void putString(String key, String value) { values.put(key, value); }
    @Override public void putMap(String key, ReadableMap value) { values.put(key, value); }
  }

  private static final class JavaArray implements WritableArray {
    private final ArrayList<Object> values = new ArrayList<>();

    @Override public void pushMap(ReadableMap map) { values.add(map); }

    @Override public ArrayList<Object> toArrayList() {
      ArrayList<Object> copy = new ArrayList<>();
      for (Object value : values) copy.add(plain(value));
      return copy;
    }
  }
}
