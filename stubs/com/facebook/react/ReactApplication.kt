// Stand-in for React Native's ReactApplication (React Native is not served to this build; see README.md).
package com.facebook.react

/** The Application that hosts React Native; ReactActivityDelegate finds the host through it. */
interface ReactApplication {
  val reactNativeHost: ReactNativeHost
  val reactHost: ReactHost?
}

/** The new architecture's host; this stand-in runs the old one (ReactNativeHost) only. */
interface ReactHost
