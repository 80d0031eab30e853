package com.facebook.react.bridge;

/**
 * Stand-in for React Native's Callback: what JS passed to a @ReactMethod.
 */
public interface Callback {
  void invoke(Object... args);
}
