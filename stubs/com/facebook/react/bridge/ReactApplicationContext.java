// Stand-in for React Native's ReactApplicationContext (React Native is not served to this build; see README.md).
package com.facebook.react.bridge;

import android.content.Context;

/** The ReactContext that the host hands to every package; it wraps the Application. */
public class ReactApplicationContext extends ReactContext {
  public ReactApplicationContext(Context context) {
    super(context);
  }
}
