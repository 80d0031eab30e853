/*
 * Hands React Native a single native module: each time the host asks, it builds a new
 * IncomingCallModule on the context it is given.
 */
package com.selnotec.bacsi24.patient;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Registers IncomingCallModule with the React host.
 */
public class IncomingCallPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.singletonList(new IncomingCallModule(reactContext));
  }
}
