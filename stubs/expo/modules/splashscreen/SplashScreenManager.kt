// Stand-in for Expo's splash screen module (Expo's Android code needs Gradle and React Native; see README.md).
// It shows no splash screen: registering the activity does nothing.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {}
}
