/* Stand-in for React Native (not the real library): only the members this app calls, joined as the host joins them. */
package com.facebook.react.bridge;

import org.json.JSONArray;
import org.json.JSONObject;

/** An array held as JSON, so that it prints as JavaScript receives it. */
public class JavaOnlyArray implements WritableArray {
  final JSONArray json;

  public JavaOnlyArray(JSONArray json) {
    this.json = json;
  }

  @Override
  public int size() {
    return json.length();
  }

  @Override
  public String getString(int index) {
    return json.isNull(index) ? null : json.optString(index);
  }

  @Override
  public void pushMap(ReadableMap map) {
    json.put(map == null ? JSONObject.NULL : ((JavaOnlyMap) map).json);
  }

  @Override
  public String toString() {
    return json.toString();
  }
}
