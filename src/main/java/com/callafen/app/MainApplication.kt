package com.callafen.app

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.callafen.app.permissions.StoragePermissionGranter
import com.callafen.app.upload.LocalUploadServerPackage
import com.callafen.app.usb.USBStoragePackage
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactNativeHostWrapper

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      ReactNativeHostWrapper(
          this,
          object : DefaultReactNativeHost(this) {
            // Manual packages are appended after the autolinked ones from PackageList.
            // toMutableList is what allows adding to that list.
            override fun getPackages(): List<ReactPackage> =
                PackageList(this).packages.toMutableList().apply {
                  // Packages that cannot be autolinked yet can be added manually here, for example:
                  add(PixelCopyScreenshotPackage())
                  add(TVKeyEventPackage())
                  add(USBStoragePackage())
                  add(NativeUpdatePackage())
                  // Remote ADB
                  add(RemoteAdbPackage())
                  // App heartbeat
                  add(AppHeartbeatPackage())
                  // Local upload server
                  add(LocalUploadServerPackage())
                }

            override fun getJSMainModuleName(): String = ".expo/.virtual-metro-entry"

            override fun getUseDeveloperSupport(): Boolean = false

            override val isNewArchEnabled: Boolean = false
            override val isHermesEnabled: Boolean = true
          })

  override val reactHost: ReactHost
    get() = ReactNativeHostWrapper.createReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // Native library loading is set up here, before anything below touches React Native code.
    SoLoader.init(this, OpenSourceMergedSoMapping)

    // Auto-grant das permissões de storage. Falhas são apenas logadas e o boot segue.
    try {
      // Catching Throwable means any failure, including an Error, only logs a warning and never
      // stops startup.
      val result = StoragePermissionGranter.ensureGranted(this)
      android.util.Log.i(
        "MainApplication",
        "Storage permissions: granted=${result.granted} method=${result.method}",
      )
    } catch (e: Throwable) {
      android.util.Log.w("MainApplication", "auto-grant storage falhou (ignorado): ${e.message}")
    }

    // Expo lifecycle listeners run after the grant attempt, whatever its outcome.
    ApplicationLifecycleDispatcher.onApplicationCreate(this)

    WatchdogJobService.schedule(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
