// Stand-in for React Native's NativeModule (React Native is not served to this build; see README.md).
package com.facebook.react.bridge;

/** A module that JavaScript reaches by its name. */
public interface NativeModule {
  String getName();

  /** Called when the host tears the React instance down. */
  void invalidate();
}
