// Stand-in for React Native's ReadableArray (React Native is not served to this build; see README.md).
package com.facebook.react.bridge;

public interface ReadableArray {
  int size();

  ReadableMap getMap(int index);
}
