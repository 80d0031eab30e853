package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * Stand-in for React Native's ReactApplicationContext (see ReactNativeHost). Events emitted
 * through the device event emitter reach the listeners added here, as JS subscribers would.
 */
public class ReactApplicationContext extends ContextWrapper {
  private final List<BiConsumer<String, Object>> listeners = new CopyOnWriteArrayList<>();
  private Activity currentActivity;
  private boolean active;

  public ReactApplicationContext(Context base) {
    super(base);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void setCurrentActivity(Activity activity) {
    currentActivity = activity;
  }

  public boolean hasActiveCatalystInstance() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public void addEventListener(BiConsumer<String, Object> listener) {
    listeners.add(listener);
  }

  /**
   * Only RCTDeviceEventEmitter casts; other types throw ClassCastException, while React Native
   * returns a proxy for any JS module interface.
   */
  public <T> T getJSModule(Class<T> type) {
    DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (eventName, data) -> {
      for (BiConsumer<String, Object> listener : listeners) {
        listener.accept(eventName, data);
      }
    };
    return type.cast(emitter);
  }
}
