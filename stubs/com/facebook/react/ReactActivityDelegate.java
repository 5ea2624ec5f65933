// Stand-in for React Native's ReactActivityDelegate (React Native is not served to this build; see README.md).
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import com.facebook.react.bridge.ReactContext;

/** Loads the app when its activity is created and tells the React context of the activity's lifecycle. */
public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  protected ReactNativeHost getReactNativeHost() {
    return ((ReactApplication) mActivity.getApplication()).getReactNativeHost();
  }

  public void onCreate(Bundle savedInstanceState) {
    loadApp(mMainComponentName);
  }

  /** JavaScript would render appKey here; the stand-in creates the context and the modules. */
  protected void loadApp(String appKey) {
    getReactNativeHost().getOrCreateReactContext();
  }

  private ReactContext currentContext() {
    return getReactNativeHost().getCurrentReactContext();
  }

  public void onResume() {
    ReactContext context = currentContext();
    if (context != null) context.onHostResume(mActivity);
  }

  public void onPause() {
    ReactContext context = currentContext();
    if (context != null) context.onHostPause(mActivity);
  }

  public void onDestroy() {
    ReactContext context = currentContext();
    if (context != null) context.onHostDestroy(mActivity);
  }

  public boolean onNewIntent(Intent intent) {
    ReactContext context = currentContext();
    if (context == null) return false;
    context.onNewIntent(mActivity, intent);
    return true;
  }
}
