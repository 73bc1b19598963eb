/* Stand-in for Expo (not the real library): wraps the React Native delegate and forwards to it. */
package expo.modules;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import com.facebook.react.ReactActivityDelegate;

/**
 * Only forwards each call to the wrapped delegate. Expo's wrapper also runs its packages' activity
 * lifecycle listeners.
 */
public class ReactActivityDelegateWrapper extends ReactActivityDelegate {
  private final ReactActivityDelegate delegate;

  public ReactActivityDelegateWrapper(Activity activity, boolean isNewArchitectureEnabled, ReactActivityDelegate delegate) {
    super(activity, delegate.getMainComponentName());
    this.delegate = delegate;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    delegate.onCreate(savedInstanceState);
  }

  @Override
  public void onResume() {
    delegate.onResume();
  }

  @Override
  public void onPause() {
    delegate.onPause();
  }

  @Override
  public void onDestroy() {
    delegate.onDestroy();
  }

  @Override
  public boolean onNewIntent(Intent intent) {
    return delegate.onNewIntent(intent);
  }

  @Override
  public boolean onBackPressed() {
    return delegate.onBackPressed();
  }
}
