/* Stand-in for React Native (not the real library): only the members this app calls, joined as the host joins them. */
package com.facebook.react.bridge;

import org.json.JSONException;
import org.json.JSONObject;

/** A map held as JSON, so that it prints as JavaScript receives it. */
public class JavaOnlyMap implements WritableMap {
  final JSONObject json;

  public JavaOnlyMap(JSONObject json) {
    this.json = json;
  }

  private void put(String key, Object value) {
    try {
      json.put(key, value == null ? JSONObject.NULL : value);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  public void putString(String key, String value) {
    put(key, value);
  }

  @Override
  public void putBoolean(String key, boolean value) {
    put(key, value);
  }

  /** JSON has no NaN or infinity; such a number travels as null. */
  @Override
  public void putDouble(String key, double value) {
    put(key, Double.isFinite(value) ? (Object) value : null);
  }

  @Override
  public void putMap(String key, ReadableMap value) {
    put(key, value == null ? null : ((JavaOnlyMap) value).json);
  }

  @Override
  public void putArray(String key, ReadableArray value) {
    put(key, value == null ? null : ((JavaOnlyArray) value).json);
  }

  @Override
  public String toString() {
    return json.toString();
  }
}
