package com.callafen.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

class NativeUpdateInstallReceiver : BroadcastReceiver() {

  companion object {
    private const val TAG = "NativeUpdateInstall"
    /**
     * These are public so other code can read the stored install result through the same file and
     * keys.
     */
    const val PREFS_NAME = "callafen_native_update"
    const val KEY_LAST_STATUS = "last_install_status"
    const val KEY_LAST_MESSAGE = "last_install_message"
    const val KEY_LAST_AT = "last_install_at"
  }

  /**
   * Persiste o resultado do último install em SharedPreferences.
   */
  private fun recordResult(context: Context, status: Int, message: String?) {
    // apply() writes asynchronously. Any exception is swallowed so onReceive still handles the
    // status.
    try {
      context
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .edit()
        .putInt(KEY_LAST_STATUS, status)
        .putString(KEY_LAST_MESSAGE, message ?: "")
        .putLong(KEY_LAST_AT, System.currentTimeMillis())
        .apply()
    } catch (e: Exception) {
      Log.w(TAG, "recordResult falhou (ignorado): ${e.message}")
    }
  }

  override fun onReceive(context: Context, intent: Intent) {
    // A missing status extra is treated as STATUS_FAILURE.
    val status =
      intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
    val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)

    // Persiste SEMPRE (sucesso ou falha).
    recordResult(context, status, message)

    // The status is already stored at this point, including STATUS_PENDING_USER_ACTION, which is
    // not a final result.
    when (status) {
      PackageInstaller.STATUS_PENDING_USER_ACTION -> {
        Log.i(TAG, "Install pending user action — launching confirm intent")
        @Suppress("DEPRECATION")
        val confirmIntent: Intent? = intent.getParcelableExtra(Intent.EXTRA_INTENT)
        confirmIntent?.let {
          // NEW_TASK is needed because the receiver's context is not an activity. If the confirm
          // intent is absent, nothing is launched.
          it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          try {
            context.startActivity(it)
          } catch (e: Exception) {
            Log.e(TAG, "Failed to launch confirm intent: ${e.message}")
          }
        }
      }
      PackageInstaller.STATUS_SUCCESS -> {
        Log.i(TAG, "Native update installed successfully — relaunching app")
        // Relança o app após o update.
        try {
          val pm = context.packageManager
          val launchIntent =
            pm.getLaunchIntentForPackage(context.packageName)
              ?: Intent(context, MainActivity::class.java)
          launchIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED,
          )
          context.startActivity(launchIntent)
          Log.i(TAG, "Post-install relaunch ok")
        } catch (e: Exception) {
          // Não fatal.
          Log.w(TAG, "Post-install relaunch falhou (ignorado): ${e.message}")
        }
      }
      else -> {
        // Every other status, including unknown values, counts as a failure and is only logged.
        Log.e(TAG, "Native update install failed: status=$status msg=$message")
      }
    }
  }
}
