package com.facebook.react.bridge;

/**
 * Stand-in for React Native's CatalystInstance (see ReactApplicationContext).
 */
public interface CatalystInstance {
  <T> T getJSModule(Class<T> type);
}
