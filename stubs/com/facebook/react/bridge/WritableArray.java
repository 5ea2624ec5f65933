// Stand-in for React Native's WritableArray (React Native is not served to this build; see README.md).
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
  void pushString(String value);

  void pushMap(ReadableMap value);
}
