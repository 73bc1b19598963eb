/*
 * Stand-in for Expo's splash screen (not the real library): the activity starts in the splash
 * theme, and registering it switches to the application's theme at once, as nothing is loading.
 */
package expo.modules.splashscreen;

import android.app.Activity;

public final class SplashScreenManager {
  private SplashScreenManager() {}

  public static void registerOnActivity(Activity activity) {
    activity.setTheme(activity.getApplicationInfo().theme);
  }
}
