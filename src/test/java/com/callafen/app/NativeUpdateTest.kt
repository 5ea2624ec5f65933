/*
 * Exercises NativeUpdateModule through its promise API. Without device ownership it recommends an
 * assisted install that opens the system installer on a FileProvider content URI. As device owner
 * it commits a silent PackageInstaller session, and the module stores the status the installer
 * returns and hands it back on request.
 */
package com.callafen.app

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Looper
import com.facebook.react.bridge.ReadableMap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class NativeUpdateTest {
  private val running = RunningApp()
  private val update = running.module<NativeUpdateModule>(NativeUpdateModule.NAME)
  private val shadowApp = shadowOf(running.app)

  /**
   * Writes a 1000-byte file named update.apk into the given directory; the expected content URIs
   * below end in that name.
   */
  private fun apk(dir: File) = File(dir, "update.apk").apply { writeBytes(ByteArray(1000) { it.toByte() }) }

  private fun recommendedMethod() =
      (js { update.getInstallCapabilities(it) }.value as ReadableMap).getString("recommendedMethod")

  @Test
  fun assistedInstallOpensTheInstallerOnAProviderUri() {
    val events = running.events("nativeUpdateInstallStatus")
    assertEquals("assisted", recommendedMethod())
    // Both the files and cache directories are tried, with silent off and then on. Without device
    // ownership both still end as assisted_prompt, and the directory's name becomes a URI path
    // segment.
    for ((dir, silent) in listOf(running.app.filesDir to false, running.app.cacheDir to true)) {
      assertEquals("assisted_prompt", js { update.installApk(apk(dir).path, silent, it) }.value)
      val intent = shadowApp.nextStartedActivity
      assertEquals(Intent.ACTION_VIEW, intent.action)
      assertEquals("content://com.callafen.app.fileprovider/${dir.name}/update.apk", intent.data.toString())
      assertEquals("application/vnd.android.package-archive", intent.type)
      assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
    assertEquals(listOf("assisted_prompt", "assisted_prompt"), events.map { (it as ReadableMap).getString("status") })
    // A path with no file behind it rejects with E_FILE instead of opening the installer.
    assertEquals("E_FILE", js { update.installApk("/nowhere/update.apk", false, it) }.code)
  }

  @Test
  fun silentInstallAsDeviceOwnerReportsTheSessionResultThroughTheReceiver() {
    becomeDeviceOwner(running.app)
    assertEquals("silent", recommendedMethod())
    val installer = running.app.packageManager.packageInstaller

    /** Commits a session; the installer then reports its status through the sender that commit was given. */
    fun installAndFinish(status: Int): ReadableMap {
      assertEquals("silent_committed", js { update.installApk(apk(running.app.filesDir).path, true, it) }.value)
      // The newest session, the last one listed, is the one the preceding installApk committed.
      val session = installer.openSession(installer.allSessions.last().sessionId)
      // The status IntentSender that commit was given is read from the shadow session by
      // reflection.
      val statusReceiver = ReflectionHelpers.getField<IntentSender>(Shadow.extract(session), "statusReceiver")
      // Sending it with EXTRA_STATUS plays the installer's reply, which the module's receiver
      // records as the last install result.
      statusReceiver.sendIntent(running.app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null)
      shadowOf(Looper.getMainLooper()).idle()
      return js { update.getLastInstallResult(it) }.value as ReadableMap
    }

    val success = PackageInstaller.STATUS_SUCCESS
    assertEquals(success, installAndFinish(success).getInt("status"))
    // A successful install relaunches MainActivity; the aborted one below starts nothing.
    assertEquals(MainActivity::class.java.name, shadowApp.nextStartedActivity.component?.className)
    val aborted = PackageInstaller.STATUS_FAILURE_ABORTED
    assertEquals(aborted, installAndFinish(aborted).getInt("status"))
    assertNull(shadowApp.nextStartedActivity)

    // Clearing the stored result makes getLastInstallResult resolve null.
    assertEquals(true, js { update.clearLastInstallResult(it) }.value)
    assertNull(js { update.getLastInstallResult(it) }.value)
  }
}
