package com.facebook.react.bridge;

/**
 * Stand-in for React Native's Arguments, whose native maps need the bridge's Android libraries.
 */
public class Arguments {
  public static WritableMap createMap() {
    return new WritableMap();
  }
}
