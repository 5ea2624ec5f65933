package com.callafen.app

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.util.Collections
import java.util.concurrent.CountDownLatch
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The JavaScript side of a module call: the promise that the module settles. */
class JsPromise : Promise {
  private val latch = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var code: String? = null

  override fun resolve(value: Any?) {
    this.value = value
    latch.countDown()
  }

  override fun reject(code: String, message: String?) {
    this.code = code
    latch.countDown()
  }

  override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)

  fun await(): JsPromise = apply { waitUntil { latch.count == 0L } }
}

/** Waits up to 10 s for a condition, running the main looper's due tasks meanwhile. */
fun waitUntil(condition: () -> Boolean) {
  val deadline = System.currentTimeMillis() + 10_000
  while (!condition()) {
    check(System.currentTimeMillis() < deadline) { "condition never met" }
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(10)
  }
}

/** Calls a module method as JavaScript does and waits for its promise. */
fun js(call: (Promise) -> Unit): JsPromise = JsPromise().also(call).await()

/** The app as Android starts it: MainApplication from the manifest, MainActivity launched and visible. */
class RunningApp {
  val activity: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
  val app = RuntimeEnvironment.getApplication() as MainApplication
  val context: ReactApplicationContext = app.reactNativeHost.currentReactContext!!

  @Suppress("UNCHECKED_CAST")
  fun <T> module(name: String): T = context.getNativeModule(name) as T

  /** Registers a JavaScript listener and returns what it receives. */
  fun events(name: String): MutableList<Any?> =
      Collections.synchronizedList(mutableListOf<Any?>()).also { list ->
        context.addJSEventListener(name) { list.add(it) }
      }
}

/** Makes the app device owner, with AppDeviceAdminReceiver as its admin; returns the admin. */
fun becomeDeviceOwner(context: Context): ComponentName {
  val admin = ComponentName(context, AppDeviceAdminReceiver::class.java)
  shadowOf(context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager).setDeviceOwner(admin)
  return admin
}
