package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for React Native's ReactNativeHost: the real bridge loads native libraries built for
 * Android, which the JVM can't load. It plays the host: when ReactActivity starts, it builds one
 * ReactApplicationContext, the modules of each package, and marks the instance active. JS calls
 * of a module's @ReactMethods go through callMethod.
 */
public abstract class ReactNativeHost {
  private final Application application;
  private final Map<String, NativeModule> modules = new LinkedHashMap<>();
  private ReactApplicationContext reactContext;
  private String mainComponentName;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  protected abstract List<ReactPackage> getPackages();

  /**
   * Unlike React Native's host, which builds its context via a ReactInstanceManager, this builds
   * it directly; repeat calls only swap the activity.
   */
  void start(Activity activity, String componentName) {
    if (reactContext != null) {
      reactContext.setCurrentActivity(activity);
      return;
    }
    reactContext = new ReactApplicationContext(application);
    reactContext.setCurrentActivity(activity);
    for (ReactPackage reactPackage : getPackages()) {
      for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
        modules.put(module.getName(), module);
      }
    }
    mainComponentName = componentName;
    reactContext.setActive(true);
  }

  public ReactApplicationContext getReactContext() {
    return reactContext;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  public NativeModule getModule(String name) {
    return modules.get(name);
  }

  /** A JS call: the @ReactMethod of that name on the module registered under moduleName. */
  public void callMethod(String moduleName, String methodName, Object... args) throws ReflectiveOperationException {
    NativeModule module = modules.get(moduleName);
    if (module != null) {
      // Takes the first public method matching name and argument count; args pass unconverted,
      // unlike React Native's bridge.
      for (Method method : module.getClass().getMethods()) {
        if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)
            && method.getParameterCount() == args.length) {
          method.invoke(module, args);
          return;
        }
      }
    }
    throw new NoSuchMethodException(moduleName + "." + methodName);
  }
}
