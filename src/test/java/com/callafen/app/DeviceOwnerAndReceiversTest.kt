/*
 * Checks two device-level behaviours. StoragePermissionGranter grants the storage permissions
 * through the AppDeviceAdminReceiver component only once the app is device owner. Each manifest
 * receiver logs its incoming action under a tag named after its class.
 */
package com.callafen.app

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.callafen.app.permissions.StoragePermissionGranter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DeviceOwnerAndReceiversTest {
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun storageIsGrantedThroughTheAdminReceiverOnlyAsDeviceOwner() {
    // No owner has been set yet, so the grant is refused and the method is reported as
    // no_device_owner.
    val denied = StoragePermissionGranter.ensureGranted(app)
    assertEquals("no_device_owner" to false, denied.method to denied.granted)

    val admin = becomeDeviceOwner(app)
    val dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    val granted = StoragePermissionGranter.ensureGranted(app)
    assertEquals("device_owner_grant" to true, granted.method to granted.granted)
    // Each permission from requiredPermissions must be granted for this admin and package in the
    // policy manager itself, not just reported as granted.
    for (permission in StoragePermissionGranter.requiredPermissions()) {
      assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
          dpm.getPermissionGrantState(admin, app.packageName, permission))
    }
    // A third call finds everything granted already and reports already_granted instead of
    // granting again.
    assertEquals("already_granted", StoragePermissionGranter.ensureGranted(app).method)
  }

  @Test
  fun manifestReceiversGetTheirBroadcastsAndLogThem() {
    val sent = mapOf(
        "MediaButtonReceiver" to Intent(Intent.ACTION_MEDIA_BUTTON),
        "NetworkStateReceiver" to Intent("android.net.conn.CONNECTIVITY_CHANGE"),
        "PowerConnectionReceiver" to Intent(Intent.ACTION_POWER_CONNECTED),
        "TimeChangeReceiver" to Intent(Intent.ACTION_TIMEZONE_CHANGED),
        "RobustAlarmReceiver" to Intent(app, RobustAlarmReceiver::class.java).setAction("alarm"))
    for (intent in sent.values) app.sendBroadcast(intent)
    // Broadcasts are delivered on the main looper, so it is idled before the receivers' logs are
    // read.
    shadowOf(Looper.getMainLooper()).idle()
    for ((tag, intent) in sent) {
      assertTrue(tag, ShadowLog.getLogsForTag(tag).any { it.msg.startsWith("onReceive action=${intent.action}") })
    }
  }
}
