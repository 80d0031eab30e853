package com.facebook.react.bridge;

import java.util.LinkedHashMap;

/**
 * Stand-in for React Native's WritableMap: the bridge's native map, here a plain ordered map.
 */
public class WritableMap extends LinkedHashMap<String, Object> {
  public void putString(String key, String value) {
    put(key, value);
  }

  public void putBoolean(String key, boolean value) {
    put(key, value);
  }
}
