/*
 * Tests USBStorageModule against Robolectric storage. A removable, mounted volume added to the
 * shadow StorageManager is found, and its media are listed by type. Listing skips hidden entries
 * and non-media files and stops at a fixed depth. Polling emits USB_MOUNTED and USB_UNMOUNTED
 * events, and the storage permission request succeeds only as device owner.
 */
package com.callafen.app.usb

import android.app.AppOpsManager
import android.content.Context
import android.os.Environment
import android.os.Process
import android.os.UserHandle
import android.os.storage.StorageManager
import com.callafen.app.RunningApp
import com.callafen.app.becomeDeviceOwner
import com.callafen.app.js
import com.callafen.app.waitUntil
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.StorageVolumeBuilder

@RunWith(RobolectricTestRunner::class)
class USBStorageTest {
  @get:Rule val tmp = TemporaryFolder()
  private val running = RunningApp()
  private val usb = running.module<USBStorageModule>(USBStorageModule.NAME)
  private val storage = shadowOf(running.app.getSystemService(Context.STORAGE_SERVICE) as StorageManager)

  /**
   * Adds a removable, mounted volume labelled Pendrive, rooted at a fresh temporary folder, and
   * returns that root.
   */
  private fun mountUsb(): File {
    val root = tmp.newFolder("usb")
    storage.addStorageVolume(
        StorageVolumeBuilder("usb", root, "Pendrive", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
            .setIsRemovable(true).build())
    return root
  }

  /**
   * Creates the file along with its parent directories and writes its own relative path as
   * content.
   */
  private fun file(root: File, path: String) = File(root, path).apply { parentFile!!.mkdirs(); writeText(path) }

  private fun ReadableArray.maps() = (0 until size()).map { getMap(it) }

  private fun paths(array: Any?) = (array as ReadableArray).maps().map { it.getString("path") }

  @Test
  fun findsTheMountedUsbAndListsItsMedia() {
    val root = mountUsb()
    file(root, "IMG.JPG")
    // Upper and mixed-case extensions are recognised, and the file inside films is found as well.
    file(root, "films/trip.Mp4")
    assertEquals(listOf(root.path), paths(js { usb.getConnectedUSBs(it) }.value))
    assertEquals(listOf(root.path), paths(js { usb.getConnectedUSBsWithRetry(it) }.value))
    val media = (js { usb.listMediaFiles(root.path, it) }.value as ReadableArray).maps()
    assertEquals(setOf("IMG.JPG" to "image", "trip.Mp4" to "video"),
        media.map { it.getString("filename") to it.getString("type") }.toSet())
  }

  @Test
  fun listingSkipsHiddenAndOtherFilesAndStopsBelowThreeLevels() {
    val root = tmp.newFolder("media")
    // Only a.png and 1/2/3/deep.mkv should be listed. Dot-named files, files in dot-folders and
    // notes.txt are skipped, and the file four folders down is past the depth limit.
    for (path in listOf("a.png", ".hidden.png", ".thumbs/b.png", "notes.txt", "1/2/3/deep.mkv", "1/2/3/4/deeper.mkv")) {
      file(root, path)
    }
    assertEquals(setOf("a.png", "deep.mkv"),
        (js { usb.listMediaFiles(root.path, it) }.value as ReadableArray).maps().map { it.getString("filename") }.toSet())
    // A missing path, or a path to a file, rejects with INVALID_PATH.
    assertEquals("INVALID_PATH", js { usb.listMediaFiles(File(root, "missing").path, it) }.code)
    assertEquals("INVALID_PATH", js { usb.listMediaFiles(File(root, "a.png").path, it) }.code)

    // checkPath resolves even for a missing path, reporting exists as false instead of rejecting.
    val checked = js { usb.checkPath(root.path, it) }.value as ReadableMap
    assertEquals(true to true, checked.getBoolean("isDirectory") to checked.getBoolean("canRead"))
    assertEquals(false, (js { usb.checkPath(File(root, "missing").path, it) }.value as ReadableMap).getBoolean("exists"))
  }

  @Test
  fun pollingReportsMountAndUnmountUntilStoppedOrInvalidated() {
    val mounted = running.events("USB_MOUNTED")
    val unmounted = running.events("USB_UNMOUNTED")
    val root = mountUsb()
    js { usb.startUSBPolling(it) }
    waitUntil { mounted.isNotEmpty() }
    assertEquals(root.path, (mounted[0] as ReadableMap).getString("path"))

    // Removing the volume and advancing the clock three seconds lets polling run again and report
    // the unmount.
    storage.resetStorageVolumeList()
    ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
    waitUntil { unmounted.isNotEmpty() }
    assertEquals(root.path, (unmounted[0] as ReadableMap).getString("path"))

    js { usb.stopUSBPolling(it) }
    assertEquals(false, js { usb.isPollingActive(it) }.value)
    // Polling can restart after a stop, and clearing the React host ends it as stopUSBPolling
    // does.
    js { usb.startUSBPolling(it) }
    assertEquals(true, js { usb.isPollingActive(it) }.value)
    running.app.reactNativeHost.clear()
    assertEquals(false, js { usb.isPollingActive(it) }.value)
  }

  @Test
  fun diagnosticsHostStateAndThePermissionGrant() {
    ShadowEnvironment.addExternalDir("primary") // every device has its primary shared storage
    val appOps = running.app.getSystemService(AppOpsManager::class.java)
    // Setting the all-files-access app op to errored makes the diagnostics report ALL_FILES_ACCESS
    // as false.
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), running.app.packageName,
        AppOpsManager.MODE_ERRORED)
    val root = mountUsb()
    val diagnostics = js { usb.runUSBDiagnostics(it) }.value as ReadableMap
    assertEquals(listOf(root.path), paths(diagnostics.getArray("foundDevices")))
    assertEquals(false, diagnostics.getMap("permissions").getBoolean("ALL_FILES_ACCESS"))
    assertEquals(true, (js { usb.getUsbHostState(it) }.value as ReadableMap).getBoolean("available"))

    fun check() = (js { usb.checkStoragePermission(it) }.value as ReadableMap).let {
      it.getBoolean("granted") to it.getBoolean("canRequest")
    }
    fun request() = (js { usb.requestStoragePermission(it) }.value as ReadableMap).getString("status")
    // Without device ownership the permission is neither granted nor requestable, and a request
    // returns denied_no_device_owner.
    assertEquals(false to false, check())
    assertEquals("denied_no_device_owner", request())

    becomeDeviceOwner(running.app)
    // As device owner it becomes requestable; the request grants it, after which it shows as
    // granted and no longer requestable.
    assertEquals(false to true, check())
    assertEquals("granted", request())
    assertEquals(true to false, check())
  }
}
