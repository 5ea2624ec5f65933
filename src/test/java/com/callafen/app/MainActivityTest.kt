/*
 * Drives the launched MainActivity through back presses and a new intent. It checks that back
 * behaviour depends on the Android version. It also checks that a new deep-link intent becomes the
 * activity's intent and reaches JavaScript as a url event.
 */
package com.callafen.app

import android.content.Intent
import android.net.Uri
import android.os.Build
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val running = RunningApp()

  @Test
  fun backOnCurrentAndroidFinishesTheActivity() {
    running.activity.get().onBackPressed()
    assertTrue(running.activity.get().isFinishing)
  }

  @Test
  fun backOnAndroid11MovesTheTaskToBack() {
    // Faking SDK_INT as Android 11 makes back send the task to the background, so the activity
    // does not finish.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      running.activity.get().onBackPressed()
    } finally {
      // SDK_INT is a static field that outlives this test, so finally sets it back even if
      // onBackPressed throws.
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
    }
    assertFalse(running.activity.get().isFinishing)
  }

  @Test
  fun newIntentReplacesTheIntentAndReachesTheReactDelegate() {
    val urls = running.events("url")
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("callafen://player"))
    // The url listener must see exactly the one deep link, read from the event's url field.
    running.activity.newIntent(intent)
    assertSame(intent, running.activity.get().intent)
    assertEquals(listOf("callafen://player"), urls.map { (it as ReadableMap).getString("url") })
  }
}
