package com.callafen.app

import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {

  companion object {
    private const val TAG = "MainActivity"
  }

  /**
   * Cache for the delegate built by createReactActivityDelegate. While it is set, that method
   * returns it instead of building another.
   */
  private var reactDelegate: ReactActivityDelegate? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    // Register the activity for the splash screen module
    SplashScreenManager.registerOnActivity(this)
    
    // Runs after splash registration. Passing null instead of savedInstanceState means no saved
    // state is ever restored, so every start builds its views fresh.
    super.onCreate(null)
  }

  override fun onResume() {
    super.onResume()
    // Garante que o delegate seja criado caso não tenha sido durante onCreate
    if (reactDelegate == null) {
      try {
        // If creation fails, the field stays null, so the next resume or new intent tries again.
        reactDelegate = createReactActivityDelegate()
      } catch (e: Exception) {
        android.util.Log.e(TAG, "Error creating ReactDelegate during onResume", e)
      }
    }
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
  */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
    if (reactDelegate == null) {
      ReactActivityDelegateWrapper(
        this,
        false,
        object : DefaultReactActivityDelegate(
          this,
          mainComponentName,
          DefaultNewArchitectureEntryPoint.fabricEnabled
        ) {}
      ).also { reactDelegate = it }
    } else {
      reactDelegate!!
    }

  /**
   * Called when a new intent is received.
   * Passes the intent to the React delegate.
   */
  override fun onNewIntent(intent: android.content.Intent) {
    super.onNewIntent(intent)
    // Replaces the stored intent before the delegate receives it, so later getIntent() calls
    // return this one.
    setIntent(intent)
    // Inicializa o delegate se ainda não foi criado
    try {
      if (reactDelegate == null) {
        reactDelegate = createReactActivityDelegate()
      }
      // Dispatch ao delegate do framework
      reactDelegate?.onNewIntent(intent)
    } catch (e: Exception) {
      android.util.Log.e(TAG, "Error handling new intent", e)
    }
  }

  override fun invokeDefaultOnBackPressed() {
    // moveTaskToBack(false) only succeeds when this activity is the root of its task. Otherwise it
    // returns false and the default handling runs.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // For Android 11 and lower, move the task to the back instead of finishing the activity.
      // This prevents the app from closing when back is pressed on the home screen.
      if (!moveTaskToBack(false)) {
        // If moveTaskToBack fails, fall back to the default behavior.
        super.invokeDefaultOnBackPressed()
      }
    } else {
      // Use default behavior for Android 12 and above.
      super.invokeDefaultOnBackPressed()
    }
  }

  /**
   * Override dispatchKeyEvent to intercept key events at the window level.
   */
  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    val keyCode = event.keyCode
    val action = event.action
    
    // Log key-down events for debugging
    if (action == KeyEvent.ACTION_DOWN) {
      android.util.Log.d(TAG, "dispatchKeyEvent: keyCode=$keyCode, action=$action")
    }
    
    // Let TVKeyEventModule process and potentially block the key event
    val module = TVKeyEventModule.getInstance()
    // A null module lets every key through. A true result consumes the event, so neither React nor
    // the view hierarchy sees it.
    if (module?.processKeyEvent(keyCode, action) == true) {
      android.util.Log.d(TAG, "Key event blocked by TVKeyEventModule: $keyCode")
      return true
    }
    // Pass through to normal handling if not blocked
    return super.dispatchKeyEvent(event)
  }
  
  /**
   * Override onKeyDown to intercept hardware keys that might not be caught by dispatchKeyEvent.
   * This covers the Home, Guide, Settings and TV input keys on TV boxes.
   */
  override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
    // Check for special TV keys that might need special handling
    when (keyCode) {
      // Only these four keys are offered to the module here. Every other key goes straight to
      // super.
      KeyEvent.KEYCODE_HOME,
      KeyEvent.KEYCODE_GUIDE,
      KeyEvent.KEYCODE_SETTINGS,
      KeyEvent.KEYCODE_TV_INPUT -> {
        android.util.Log.d(TAG, "onKeyDown special system key: $keyCode")
        val module = TVKeyEventModule.getInstance()
        if (module?.processKeyEvent(keyCode, KeyEvent.ACTION_DOWN) == true) {
          android.util.Log.d(TAG, "System key blocked: $keyCode")
          return true
        }
      }
    }
    return super.onKeyDown(keyCode, event)
  }
}
