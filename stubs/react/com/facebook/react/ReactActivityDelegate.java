/* Stand-in for React Native (not the real library): only the members this app calls, joined as the host joins them. */
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  protected ReactNativeHost getReactNativeHost() {
    return ((ReactApplication) activity.getApplication()).getReactNativeHost();
  }

  public void onCreate(Bundle savedInstanceState) {
    getReactNativeHost().getReactContext();
  }

  public void onResume() {
    getReactNativeHost().getReactContext().onHostResume(activity);
  }

  public void onPause() {
    getReactNativeHost().getReactContext().onHostPause();
  }

  public void onDestroy() {
    getReactNativeHost().getReactContext().onHostDestroy(activity);
  }

  public boolean onNewIntent(Intent intent) {
    getReactNativeHost().getReactContext().onNewIntent(activity, intent);
    return true;
  }

  /** The stand-in runs no JavaScript, so no back handler takes the press. */
  public boolean onBackPressed() {
    return false;
  }
}
