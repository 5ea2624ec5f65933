// Stand-in for React Native's LifecycleEventListener (React Native is not served to this build; see README.md).
package com.facebook.react.bridge;

/** Told by the ReactContext when the host activity resumes, pauses or is destroyed. */
public interface LifecycleEventListener {
  void onHostResume();

  void onHostPause();

  void onHostDestroy();
}
