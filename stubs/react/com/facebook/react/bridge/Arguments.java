/* Stand-in for React Native (not the real library): only the members this app calls, joined as the host joins them. */
package com.facebook.react.bridge;

public final class Arguments {
  private Arguments() {}

  public static WritableArray createArray() {
    return new JavaOnlyArray(new org.json.JSONArray());
  }

  public static WritableMap createMap() {
    return new JavaOnlyMap(new org.json.JSONObject());
  }
}
