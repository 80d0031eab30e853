package com.facebook.react;

/**
 * Stand-in for React Native's ReactApplication: the real bridge loads native libraries built for
 * Android, which the JVM can't load.
 */
public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
