/*
 * Tests TVKeyEventModule's key blocking as MainActivity applies it. Keys named by JavaScript are
 * consumed by the activity and reported with an isBlocked flag. Names resolve through constants,
 * aliases and numbers. Nothing is consumed unless blocking is enabled.
 */
package com.callafen.app

import android.view.KeyEvent
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TVKeyEventTest {
  private val running = RunningApp()
  private val keys = running.module<TVKeyEventModule>("TVKeyEventModule")

  /**
   * Reads the block list as key codes, in the order getBlockedKeys returns them.
   */
  private fun blocked(): List<Int> {
    val list = js { keys.getBlockedKeys(it) }.value as ReadableArray
    return (0 until list.size()).map { list.getMap(it).getInt("keyCode") }
  }

  private fun down(code: Int) = KeyEvent(KeyEvent.ACTION_DOWN, code)

  @Test
  fun mainActivityConsumesExactlyTheBlockedKeysAndTellsJs() {
    val events = running.events(TVKeyEventModule.EVENT_NAME)
    js { keys.enableBlocking(it) }
    js { keys.blockKey("settings", it) }
    val activity = running.activity.get()

    // Both dispatchKeyEvent and onKeyDown consume the blocked settings key, and each sends its own
    // event, which gives two settings entries.
    assertTrue(activity.dispatchKeyEvent(down(KeyEvent.KEYCODE_SETTINGS)))
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_SETTINGS, down(KeyEvent.KEYCODE_SETTINGS)))
    // Keys that are not blocked pass through, yet they are still reported to JavaScript with
    // isBlocked set to false.
    assertFalse(activity.dispatchKeyEvent(down(KeyEvent.KEYCODE_INFO)))
    assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_GUIDE, down(KeyEvent.KEYCODE_GUIDE)))

    val seen = events.map { (it as ReadableMap).let { e -> e.getString("keyName") to e.getBoolean("isBlocked") } }
    assertEquals(listOf("settings" to true, "settings" to true, "info" to false, "guide" to false), seen)
  }

  @Test
  fun keysResolveByNameAliasOrNumber() {
    // Six names yield five codes: epg resolves to GUIDE and source to TV_INPUT, while Select and
    // 23 both resolve to DPAD_CENTER, which is listed once.
    for (key in listOf("KEYCODE_SETTINGS", "epg", "Select", "23", "source", "play_pause")) js { keys.blockKey(key, it) }
    assertEquals(
        listOf(KeyEvent.KEYCODE_SETTINGS, KeyEvent.KEYCODE_GUIDE, KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_TV_INPUT, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE),
        blocked())
    // A name matching no key rejects with INVALID_KEY, on unblock as well as on block.
    assertEquals("INVALID_KEY", js { keys.blockKey("keycode_volume", it) }.code)
    assertEquals("INVALID_KEY", js { keys.unblockKey("nope", it) }.code)
    js { keys.unblockKey("epg", it) }
    assertFalse(KeyEvent.KEYCODE_GUIDE in blocked())
  }

  @Test
  fun blockingNeedsToBeEnabledAndSystemSettingsToggleTheirThreeKeys() {
    // A key can be listed while blocking is still off, but processKeyEvent then lets it through.
    js { keys.blockKey("home", it) }
    assertFalse(keys.processKeyEvent(KeyEvent.KEYCODE_HOME, KeyEvent.ACTION_DOWN))

    // blockSystemSettings also turns blocking on, and the block covers key-up as well as key-down.
    js { keys.blockSystemSettings(it) }
    assertEquals(true, js { keys.isBlockingEnabled(it) }.value)
    assertTrue(keys.processKeyEvent(KeyEvent.KEYCODE_HOME, KeyEvent.ACTION_UP))
    assertEquals(
        listOf(KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_SETTINGS, KeyEvent.KEYCODE_TV_INPUT, KeyEvent.KEYCODE_GUIDE),
        blocked())
    // Among the known keys, the blocked ones come back in the module's own order, not in the order
    // they were blocked.
    val known = js { keys.getKnownKeys(it) }.value as ReadableArray
    val knownBlocked = (0 until known.size()).map { known.getMap(it) }.filter { it.getBoolean("isBlocked") }
    assertEquals(listOf("settings", "tv_input", "home", "guide"), knownBlocked.map { it.getString("keyName") })

    // Unblocking system settings removes only its three keys and leaves blocking enabled.
    js { keys.unblockSystemSettings(it) }
    assertEquals(listOf(KeyEvent.KEYCODE_HOME), blocked())
    assertEquals(true, js { keys.isBlockingEnabled(it) }.value)

    js { keys.clearBlockedKeys(it) }
    assertEquals(emptyList<Int>(), blocked())
    js { keys.blockKey("home", it) }
    // After disableBlocking, a listed key is no longer consumed.
    js { keys.disableBlocking(it) }
    assertFalse(keys.processKeyEvent(KeyEvent.KEYCODE_HOME, KeyEvent.ACTION_DOWN))
  }
}
