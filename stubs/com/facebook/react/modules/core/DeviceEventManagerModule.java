package com.facebook.react.modules.core;

/**
 * Stand-in for React Native's DeviceEventManagerModule: only its emitter's type (see
 * ReactApplicationContext).
 */
public class DeviceEventManagerModule {
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
