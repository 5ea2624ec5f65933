/*
 * Starts the app as Android does and checks the startup wiring. Every registered module must be
 * found under its JavaScript name and the React instance must be live. TVKeyEventModule's static
 * instance must be the registered one, and the launched activity must be current. Exactly one
 * periodic, persisted watchdog job must be pending.
 */
package com.callafen.app

import android.app.job.JobScheduler
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startLoadsEveryModuleAndSchedulesTheWatchdog() {
    val running = RunningApp()
    for (name in listOf("PixelCopyScreenshot", "TVKeyEventModule", "USBStorageModule", "NativeUpdateModule",
        "AppHeartbeat", "LocalUploadServer")) {
      assertNotNull(name, running.context.getNativeModule(name))
    }
    assertTrue(running.context.hasActiveReactInstance())
    assertSame(running.module<TVKeyEventModule>("TVKeyEventModule"), TVKeyEventModule.getInstance())
    assertSame(running.activity.get(), running.context.currentActivity)
    val jobs = (running.app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs
    assertEquals(1, jobs.size)
    assertTrue(jobs[0].isPeriodic && jobs[0].isPersisted)
    // Nothing here makes the app device owner, so the startup grant is expected to log method
    // no_device_owner.
    assertTrue(ShadowLog.getLogsForTag("MainApplication").any {
      it.msg == "Storage permissions: granted=false method=no_device_owner"
    })
  }
}
