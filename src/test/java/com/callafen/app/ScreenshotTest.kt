/*
 * Captures the running activity through PixelCopyScreenshotModule and checks the encoded image's
 * format and size. It then checks that capture rejects once the activity is gone, while the
 * availability and device-info calls still answer.
 */
package com.callafen.app

import android.graphics.BitmapFactory
import android.os.Build
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenshotTest {
  private val running = RunningApp()
  private val screenshot = running.module<PixelCopyScreenshotModule>("PixelCopyScreenshot")

  /**
   * Builds the options map that JavaScript would send, leaving out null entries, and decodes the
   * base64 string the promise resolves with.
   */
  private fun capture(format: String?, quality: Int? = null): ByteArray {
    val options = Arguments.createMap().apply {
      format?.let { putString("format", it) }
      quality?.let { putInt("quality", it) }
    }
    val base64 = js { screenshot.captureScreen(options, it) }.value as String
    return Base64.decode(base64, Base64.DEFAULT)
  }

  @Test
  fun capturesTheRunningActivityAsPngOrJpeg() {
    val decor = running.activity.get().window.decorView
    val png = capture("png")
    val jpeg = capture("jpg", quality = 50)
    // With no format given the module produces JPEG, as the FF D8 check below expects.
    val byDefault = capture(null, quality = 50)
    // Bytes 1 to 3 of a PNG signature spell PNG, and a JPEG starts with FF D8.
    assertTrue(png.copyOfRange(1, 4).contentEquals("PNG".toByteArray()))
    for (image in listOf(jpeg, byDefault)) assertEquals(0xFF.toByte() to 0xD8.toByte(), image[0] to image[1])
    for (image in listOf(png, jpeg)) {
      val bitmap = BitmapFactory.decodeByteArray(image, 0, image.size)
      // A decoded image must match the decor view's size, so the whole window is captured.
      assertEquals(decor.width to decor.height, bitmap.width to bitmap.height)
    }
  }

  @Test
  fun rejectsWithoutAnActivityAndReportsTheDevice() {
    // Destroying the activity leaves no current activity, so captureScreen rejects with
    // NO_ACTIVITY.
    running.activity.pause().stop().destroy()
    assertEquals("NO_ACTIVITY", js { screenshot.captureScreen(null, it) }.code)
    assertEquals(true, js { screenshot.isAvailable(it) }.value)
    val info = js { screenshot.getDeviceInfo(it) }.value as ReadableMap
    assertEquals(Build.VERSION.SDK_INT, info.getInt("apiLevel"))
  }
}
