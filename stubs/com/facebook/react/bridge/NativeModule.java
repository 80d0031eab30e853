package com.facebook.react.bridge;

/**
 * Stand-in for React Native's NativeModule (see ReactNativeHost).
 */
public interface NativeModule {
  String getName();
}
