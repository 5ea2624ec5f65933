// Stand-in for React Native's ReactActivity (React Native is not served to this build; see README.md).
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

/** An Activity whose delegate loads the React app when the activity is created. */
public class ReactActivity extends Activity {
  private ReactActivityDelegate mDelegate;

  /** The component that JavaScript registered; null unless a subclass names it. */
  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mDelegate = createReactActivityDelegate();
    mDelegate.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    mDelegate.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    mDelegate.onPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    mDelegate.onDestroy();
  }

  /** JavaScript does not handle back here, so it always goes to invokeDefaultOnBackPressed. */
  @Override
  public void onBackPressed() {
    invokeDefaultOnBackPressed();
  }

  /** The Activity's own back handling. */
  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
