// Stand-in for React Native's generated PackageList (React Native is not served to this build; see README.md).
// Autolinking writes this class in a React Native build; no library is autolinked here, so the list is empty.
package com.facebook.react;

import java.util.ArrayList;

public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>();
  }
}
