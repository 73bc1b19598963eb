/*
 * Stand-in for React Native (not the real library): the host creates one ReactApplicationContext
 * for the application and the modules of its packages, and calls a module's @ReactMethod by name
 * with JavaScript values (JSON) converted to its parameters, plus a Promise.
 */
package com.facebook.react;

import android.app.Application;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ReactNativeHost {
  private final Application application;
  private ReactApplicationContext reactContext;
  private final List<NativeModule> modules = new ArrayList<>();

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  protected abstract List<ReactPackage> getPackages();

  /**
   * The context and its modules are built synchronously on the first call, whereas React Native's
   * ReactInstanceManager creates the context in the background.
   */
  public synchronized ReactApplicationContext getReactContext() {
    if (reactContext == null) {
      reactContext = new ReactApplicationContext(application);
      for (ReactPackage reactPackage : getPackages()) {
        modules.addAll(reactPackage.createNativeModules(reactContext));
      }
      for (NativeModule module : modules) module.initialize();
    }
    return reactContext;
  }

  public NativeModule getModule(String name) {
    getReactContext();
    for (NativeModule module : modules) if (module.getName().equals(name)) return module;
    throw new IllegalArgumentException("No native module " + name);
  }

  /** Calls a @ReactMethod as JavaScript does; the last parameter is the promise. */
  public void call(String moduleName, String methodName, JSONArray args, Promise promise) throws Exception {
    NativeModule module = getModule(moduleName);
    for (Method method : module.getClass().getMethods()) {
      if (!method.getName().equals(methodName) || !method.isAnnotationPresent(ReactMethod.class)) continue;
      Class<?>[] types = method.getParameterTypes();
      if (types.length != args.length() + 1) {
        throw new IllegalArgumentException(methodName + " takes " + (types.length - 1) + " arguments");
      }
      Object[] values = new Object[types.length];
      for (int i = 0; i < args.length(); i++) values[i] = convert(args.opt(i), types[i]);
      values[args.length()] = promise;
      method.invoke(module, values);
      return;
    }
    throw new IllegalArgumentException("No method " + methodName + " on " + moduleName);
  }

  /**
   * Only String, boolean, double and ReadableArray parameters convert here. React Native also
   * accepts int, float, ReadableMap and Callback parameters, which this stub rejects with
   * IllegalArgumentException.
   */
  private static Object convert(Object value, Class<?> type) {
    if (value == null || value == JSONObject.NULL) {
      if (type.isPrimitive()) throw new IllegalArgumentException("null for " + type);
      return null;
    }
    if (type == String.class) return (String) value;
    if (type == boolean.class || type == Boolean.class) return (Boolean) value;
    if (type == double.class || type == Double.class) return ((Number) value).doubleValue();
    if (type == ReadableArray.class) return new JavaOnlyArray((JSONArray) value);
    throw new IllegalArgumentException("Unsupported parameter " + type);
  }
}
