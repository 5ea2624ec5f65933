package com.callafen.app

import android.content.Context
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Grava o heartbeat do JS e se o app está em primeiro plano, para o WatchdogJobService.
 * Fica em SharedPreferences porque o job roda mesmo sem instância React viva.
 */
class AppHeartbeatModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), LifecycleEventListener {

  companion object {
    const val NAME = "AppHeartbeat"
    private const val PREFS_NAME = "callafen_heartbeat"
    private const val KEY_HEARTBEAT = "last_heartbeat_ms"
    private const val KEY_FOREGROUND = "is_foreground"

    /** Último heartbeat em ms, ou 0 se o JS nunca gravou um. */
    fun readHeartbeat(context: Context): Long = prefs(context).getLong(KEY_HEARTBEAT, 0L)

    fun isForeground(context: Context): Boolean = prefs(context).getBoolean(KEY_FOREGROUND, false)

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
  }

  init {
    reactContext.addLifecycleEventListener(this)
  }

  override fun getName(): String = NAME

  /** O JS chama periodicamente enquanto está vivo. */
  @ReactMethod
  fun heartbeat(promise: Promise) {
    prefs(reactApplicationContext).edit().putLong(KEY_HEARTBEAT, System.currentTimeMillis()).apply()
    promise.resolve(true)
  }

  private fun writeForeground(foreground: Boolean) {
    prefs(reactApplicationContext).edit().putBoolean(KEY_FOREGROUND, foreground).apply()
  }

  override fun onHostResume() = writeForeground(true)

  override fun onHostPause() = writeForeground(false)

  override fun onHostDestroy() = writeForeground(false)
}
