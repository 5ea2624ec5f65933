/*
 * Exposes to React Native a way to install a downloaded APK over the running app, along with
 * queries about which install path the device allows. getInstallCapabilities reports device-owner
 * status, the unknown-sources permission, the version code and a signing-certificate hash, so JS
 * can pick a method. installApk then routes either to installSilent, which streams the file into a
 * PackageInstaller session and commits it with a broadcast callback, or to installAssisted, which
 * opens the system installer through a FileProvider URI. Progress strings reach JS as
 * nativeUpdateInstallStatus events, and the final outcome is read back later from the shared
 * preferences named by NativeUpdateInstallReceiver.
 */
package com.callafen.app

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * Instalação nativa de APK (Device Owner + fallback assistido).
 *
 * Capacidades:
 * - `canSilentInstall`     : true se o app é Device Owner.
 *                            Permite PackageInstaller.createSession sem prompt.
 * - `canRequestInstall`    : true se "Fontes desconhecidas" já foi liberado para
 *                            o app via REQUEST_INSTALL_PACKAGES (fallback assistido).
 *
 * API:
 * - getInstallCapabilities(): { canSilentInstall, canRequestInstall, isDeviceOwner, ... }
 * - installApk(path, silent): silent (se DO) ou abre intent assistido.
 */
class NativeUpdateModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  companion object {
    const val NAME = "NativeUpdateModule"
    private const val TAG = "NativeUpdateModule"
    /**
     * JS subscribes to this event name to receive the status strings "assisted_prompt",
     * "silent_committing" and "silent_failed".
     */
    private const val EVENT_PROGRESS = "nativeUpdateInstallStatus"
    /**
     * Action set on the callback intent for committed sessions, so the receiver can recognise
     * broadcasts coming from this module.
     */
    private const val INSTALL_ACTION = "com.callafen.app.NATIVE_UPDATE_INSTALL"
  }

  override fun getName(): String = NAME

  /**
   * Any failure, including a missing DevicePolicyManager, counts as not device owner, so callers
   * fall back to the assisted path instead of throwing.
   */
  private fun isDeviceOwner(): Boolean {
    return try {
      val dpm = reactContext.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
        ?: return false
      dpm.isDeviceOwnerApp(reactContext.packageName)
    } catch (e: Exception) {
      Log.w(TAG, "isDeviceOwner check failed: ${e.message}")
      false
    }
  }

  /**
   * On API 26 and above this is the per-app unknown-sources grant; an exception is reported as
   * false.
   */
  private fun canRequestPackageInstalls(): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      try {
        reactContext.packageManager.canRequestPackageInstalls()
      } catch (_: Exception) {
        false
      }
    } else {
      true // em API 24-25 "fontes desconhecidas" era global; assume permitido
    }
  }

  @ReactMethod
  fun getInstallCapabilities(promise: Promise) {
    try {
      val deviceOwner = isDeviceOwner()
      val map: WritableMap = Arguments.createMap().apply {
        putBoolean("isDeviceOwner", deviceOwner)
        // D.O.: instala sem prompt.
        putBoolean("canSilentInstall", deviceOwner)
        // Para fallback assistido precisa de REQUEST_INSTALL_PACKAGES declarado
        // E "fontes desconhecidas" liberado (independente de quem chama).
        putBoolean("canRequestInstall", canRequestPackageInstalls())
        putInt("sdkInt", Build.VERSION.SDK_INT)
        putString("packageName", reactContext.packageName)
        // Returns -1 when package info cannot be read.
        putInt("currentVersionCode", getCurrentVersionCode())
        // Returns an empty string on failure, so JS should treat "" as unknown rather than as a
        // match.
        putString("signatureSha256", getSignatureSha256())
        // Método padrão indicado ao bridge: "silent" se D.O., senão "assisted"
        putString("recommendedMethod", if (deviceOwner) "silent" else "assisted")
        // Lets JS choose which ABI build of the APK to download.
        putArray("supportedAbis", Arguments.fromList(Build.SUPPORTED_ABIS.toList()))
      }
      promise.resolve(map)
    } catch (e: Exception) {
      promise.reject("E_CAPABILITIES", e.message, e)
    }
  }

  /**
   * Retorna SHA-256 do signer real (cert do APK instalado).
   * Formato: hex lowercase, 64 caracteres (vazio em caso de falha).
   */
  @ReactMethod
  fun getInstalledSignatureSha256(promise: Promise) {
    try {
      promise.resolve(getSignatureSha256())
    } catch (e: Exception) {
      promise.reject("E_SIGNATURE", e.message, e)
    }
  }

  @ReactMethod
  fun getLastInstallResult(promise: Promise) {
    try {
      // Shares this preferences file and its keys with NativeUpdateInstallReceiver, so both
      // classes must agree on them.
      val prefs = reactContext.getSharedPreferences(NativeUpdateInstallReceiver.PREFS_NAME, Context.MODE_PRIVATE)
      val at = prefs.getLong(NativeUpdateInstallReceiver.KEY_LAST_AT, 0L)
      // A timestamp of zero or less means no result was recorded or it was cleared, and JS gets
      // null.
      if (at <= 0L) {
        promise.resolve(null)
        return
      }
      val out = Arguments.createMap().apply {
        putInt("status", prefs.getInt(NativeUpdateInstallReceiver.KEY_LAST_STATUS, -1))
        putString("message", prefs.getString(NativeUpdateInstallReceiver.KEY_LAST_MESSAGE, ""))
        // Stored as a double because bridge maps have no long type.
        putDouble("at", at.toDouble())
      }
      promise.resolve(out)
    } catch (e: Exception) {
      Log.w(TAG, "getLastInstallResult failed: ${e.message}")
      promise.resolve(null)
    }
  }

  @ReactMethod
  fun clearLastInstallResult(promise: Promise) {
    try {
      val prefs = reactContext.getSharedPreferences(NativeUpdateInstallReceiver.PREFS_NAME, Context.MODE_PRIVATE)
      // Removing all three keys makes the next getLastInstallResult return null, because
      // KEY_LAST_AT is then absent.
      prefs.edit()
        .remove(NativeUpdateInstallReceiver.KEY_LAST_STATUS)
        .remove(NativeUpdateInstallReceiver.KEY_LAST_MESSAGE)
        .remove(NativeUpdateInstallReceiver.KEY_LAST_AT)
        .apply()
      promise.resolve(true)
    } catch (e: Exception) {
      Log.w(TAG, "clearLastInstallResult failed: ${e.message}")
      promise.resolve(false)
    }
  }

  private fun getCurrentVersionCode(): Int {
    return try {
      val pkg = reactContext.packageManager.getPackageInfo(reactContext.packageName, 0)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // longVersionCode is narrowed to Int, which keeps only its low 32 bits.
        pkg.longVersionCode.toInt()
      } else {
        @Suppress("DEPRECATION") pkg.versionCode
      }
    } catch (_: Exception) {
      -1
    }
  }

  private fun getSignatureSha256(): String {
    return try {
      val pm = reactContext.packageManager
      val pkg = reactContext.packageName
      val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val pkgInfo = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
        val signingInfo = pkgInfo.signingInfo
        // A null signingInfo yields an empty array, which leads to "" below.
        if (signingInfo == null) emptyArray<Signature>() else if (signingInfo.hasMultipleSigners()) {
          signingInfo.apkContentsSigners
        } else {
          signingInfo.signingCertificateHistory
        }
      } else {
        @Suppress("DEPRECATION")
        val pkgInfo = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES)
        pkgInfo.signatures ?: emptyArray()
      }

      // Only the first certificate in the array is hashed.
      val first = signatures.firstOrNull() ?: return ""
      val digest = MessageDigest.getInstance("SHA-256")
      val hash = digest.digest(first.toByteArray())
      // Each byte becomes two lowercase hex digits, for example -1 gives "ff" and 10 gives "0a".
      // The 32-byte digest therefore gives 64 characters.
      hash.joinToString("") { "%02x".format(it) }
    } catch (e: Exception) {
      Log.w(TAG, "getSignatureSha256 failed: ${e.message}")
      ""
    }
  }

  /**
   * @param path  caminho absoluto do APK baixado
   * @param silent se true → tenta silent install via PackageInstaller (D.O.)
   *               se false ou indisponível → fallback intent assistido
   * @return promise que resolve com "silent_committed" ou "assisted_prompt"
   */
  @ReactMethod
  fun installApk(path: String, silent: Boolean, promise: Promise) {
    val apk = File(path)
    // Checking the file up front gives a clear E_FILE error before any session or intent is
    // created.
    if (!apk.exists() || !apk.canRead()) {
      promise.reject("E_FILE", "APK não encontrado/legível: $path")
      return
    }

    // Silent install is used only when JS asks for it and the app is device owner; otherwise the
    // call falls back to assisted. The log line queries device-owner status again.
    val shouldSilent = silent && isDeviceOwner()
    Log.i(TAG, "installApk path=$path silent=$shouldSilent deviceOwner=${isDeviceOwner()}")

    if (shouldSilent) {
      installSilent(apk, promise)
    } else {
      installAssisted(apk, promise)
    }
  }

  private fun installAssisted(apk: File, promise: Promise) {
    try {
      // getUriForFile throws if no provider with this authority covers the file, and that ends in
      // E_INSTALL_ASSISTED.
      val authority = "${reactContext.packageName}.fileprovider"
      val uri = FileProvider.getUriForFile(reactContext, authority, apk)

      val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/vnd.android.package-archive")
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // NEW_TASK is needed because the activity is started from a non-activity context.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      reactContext.startActivity(intent)
      emitStatus("assisted_prompt", null)
      // Resolves as soon as the installer screen is launched, not when the install finishes.
      promise.resolve("assisted_prompt")
    } catch (e: Exception) {
      Log.e(TAG, "installAssisted failed: ${e.message}", e)
      promise.reject("E_INSTALL_ASSISTED", e.message, e)
    }
  }

  private fun installSilent(apk: File, promise: Promise) {
    var session: PackageInstaller.Session? = null
    try {
      val installer = reactContext.packageManager.packageInstaller
      // A full install session tied to this package name, so it can only update this app.
      val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
        setAppPackageName(reactContext.packageName)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          // On API 31 and above this asks the system not to show a confirmation to the user.
          setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        try {
          // Wrapped separately so a failure here is logged and the session still proceeds.
          setInstallReason(PackageManager.INSTALL_REASON_DEVICE_SETUP)
        } catch (e: Exception) {
          Log.w(TAG, "setInstallReason falhou (ignorado): ${e.message}")
        }
      }
      val sessionId = installer.createSession(params)
      session = installer.openSession(sessionId)

      // Copies the APK in 64 KiB chunks into the session entry "apk", declaring the file length up
      // front. fsync flushes the bytes before commit.
      FileInputStream(apk).use { fin ->
        session.openWrite("apk", 0, apk.length()).use { out ->
          val buf = ByteArray(65536)
          var len: Int
          while (fin.read(buf).also { len = it } > 0) {
            out.write(buf, 0, len)
          }
          session.fsync(out)
        }
      }

      // Status callback via Receiver broadcast
      val callbackIntent = Intent(reactContext, NativeUpdateInstallReceiver::class.java).apply {
        action = INSTALL_ACTION
      }
      val pendingFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // On API 31 and above a PendingIntent must declare mutability, and it must be mutable so
        // the installer can add its status extras.
        PendingIntent.FLAG_MUTABLE
      } else {
        0
      }
      // Using the session id as the request code gives each session its own PendingIntent.
      val pendingIntent = PendingIntent.getBroadcast(reactContext, sessionId, callbackIntent, pendingFlags)

      emitStatus("silent_committing", null)
      session.commit(pendingIntent.intentSender)
      session.close()

      // Resolves once the session is committed; the real result arrives later through the
      // broadcast.
      promise.resolve("silent_committed")
    } catch (e: Exception) {
      Log.e(TAG, "installSilent failed: ${e.message}", e)
      // Discards a session that was opened but not committed, so its partial data is not kept.
      session?.abandon()
      emitStatus("silent_failed", e.message)
      promise.reject("E_INSTALL_SILENT", e.message, e)
    }
  }

  /**
   * Failures are only logged, so a missing JS side never breaks an install step.
   */
  private fun emitStatus(status: String, detail: String?) {
    try {
      val map: WritableMap = Arguments.createMap().apply {
        putString("status", status)
        if (detail != null) putString("detail", detail)
      }
      reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(EVENT_PROGRESS, map)
    } catch (e: Exception) {
      Log.w(TAG, "emitStatus failed: ${e.message}")
    }
  }

  // NativeEventEmitter exige estes métodos
  @ReactMethod
  fun addListener(eventName: String) {}

  /**
   * No-ops, because events are emitted whether or not anyone has subscribed.
   */
  @ReactMethod
  fun removeListeners(count: Int) {}
}
