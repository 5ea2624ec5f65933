// Stand-in for React Native's Arguments (React Native is not served to this build; see README.md).
// Maps and arrays hold exactly what the modules put in them; reading a key a map lacks throws, as the bridge's maps do.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class Arguments {
  private Arguments() {}

  public static WritableMap createMap() {
    return new ValueMap();
  }

  public static WritableArray createArray() {
    return new ValueArray();
  }

  public static WritableArray fromList(List<?> list) {
    ValueArray array = new ValueArray();
    // Elements go in unconverted and unchecked, unlike React Native, whose fromList converts each
    // to a bridge value.
    array.values.addAll(list);
    return array;
  }

  private static final class ValueMap implements WritableMap {
    private final HashMap<String, Object> values = new HashMap<>();

    @Override public boolean hasKey(String name) { return values.containsKey(name); }
    @Override public boolean isNull(String name) { return values.get(name) == null; }
    @Override public String getString(String name) { return (String) get(name); }
    @Override public int getInt(String name) { return ((Number) get(name)).intValue(); }
    @Override public double getDouble(String name) { return ((Number) get(name)).doubleValue(); }
    @Override public boolean getBoolean(String name) { return (Boolean) get(name); }
    @Override public ReadableMap getMap(String name) { return (ReadableMap) get(name); }
    @Override public ReadableArray getArray(String name) { return (ReadableArray) get(name); }
    private Object get(String name) {
      if (!values.containsKey(name)) throw new IllegalArgumentException("No such key: " + name);
      return values.get(name);
    }

    /**
     * Shallow: nested maps and arrays stay as they are, unlike React Native, which converts them
     * to HashMap and ArrayList.
     */
    @Override public HashMap<String, Object> toHashMap() { return new HashMap<>(values); }
    @Override public void putString(String key, String value) { values.put(key, value); }
    @Override public void putInt(String key, int value) { values.put(key, value); }
    @Override public void putDouble(String key, double value) { values.put(key, value); }
    @Override public void putBoolean(String key, boolean value) { values.put(key, value); }
    @Override public void putMap(String key, ReadableMap value) { values.put(key, value); }
    @Override public void putArray(String key, ReadableArray value) { values.put(key, value); }
    @Override public String toString() { return values.toString(); }
  }

  private static final class ValueArray implements WritableArray {
    private final List<Object> values = new ArrayList<>();

    @Override public int size() { return values.size(); }
    @Override public ReadableMap getMap(int index) { return (ReadableMap) values.get(index); }
    @Override public void pushString(String value) { values.add(value); }
    @Override public void pushMap(ReadableMap value) { values.add(value); }
    @Override public String toString() { return values.toString(); }
  }
}
