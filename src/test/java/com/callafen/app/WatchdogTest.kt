/*
 * Tests WatchdogJobService against the heartbeat preferences that AppHeartbeatModule writes. A
 * stale heartbeat relaunches MainActivity depending on its age and on the foreground state, and a
 * fresh one resets the relaunch streak. As device owner, the run after three relaunches reboots
 * instead. Scheduling twice leaves a single job.
 */
package com.callafen.app

import android.app.job.JobScheduler
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WatchdogTest {
  private val app = RuntimeEnvironment.getApplication()
  private val watchdog = Robolectric.buildService(WatchdogJobService::class.java).create().get()
  private val shadowApp = shadowOf(app)

  /**
   * Writes the same keys AppHeartbeatModule uses, backdated by whole minutes; commit finishes the
   * write before the job reads it.
   */
  private fun heartbeat(minutesAgo: Long, foreground: Boolean) {
    app.getSharedPreferences("callafen_heartbeat", Context.MODE_PRIVATE).edit()
        .putLong("last_heartbeat_ms", System.currentTimeMillis() - minutesAgo * 60_000)
        .putBoolean("is_foreground", foreground)
        .commit()
  }

  private fun streak() =
      app.getSharedPreferences("callafen_watchdog", Context.MODE_PRIVATE).getInt("watchdog_relaunch_streak", 0)

  /** Runs the job and tells whether it relaunched the app. */
  private fun runJob(): Boolean {
    // onStartJob must return false, meaning its work is done on return; a relaunch shows up as a
    // started MainActivity.
    assertFalse(watchdog.onStartJob(null))
    val started = shadowApp.nextStartedActivity ?: return false
    assertEquals(MainActivity::class.java.name, started.component?.className)
    return true
  }

  @Test
  fun theWatchdogReadsTheHeartbeatAndForegroundStateTheAppRecorded() {
    val running = RunningApp()
    val before = System.currentTimeMillis()
    js { running.module<AppHeartbeatModule>(AppHeartbeatModule.NAME).heartbeat(it) }
    assertTrue(AppHeartbeatModule.readHeartbeat(app) in before..System.currentTimeMillis())
    assertTrue(AppHeartbeatModule.isForeground(app))
    // A heartbeat just recorded while the app is in front needs no relaunch.
    assertFalse(runJob())

    // Pausing and stopping clears the foreground flag through onHostPause, and resuming sets it
    // again.
    running.activity.pause().stop()
    assertFalse(AppHeartbeatModule.isForeground(app))
    running.activity.resume()
    assertTrue(AppHeartbeatModule.isForeground(app))
  }

  @Test
  fun staleHeartbeatsRelaunchByForegroundStateAndFreshOnesResetTheStreak() {
    // With no heartbeat ever written, the job relaunches nothing.
    assertFalse(runJob())
    // Six minutes stale is tolerated in the foreground but relaunches in the background; eleven
    // minutes relaunches even in the foreground.
    heartbeat(minutesAgo = 6, foreground = true)
    assertFalse(runJob())
    heartbeat(minutesAgo = 6, foreground = false)
    assertTrue(runJob())
    assertEquals(1, streak())
    heartbeat(minutesAgo = 11, foreground = true)
    assertTrue(runJob())
    assertEquals(2, streak())
    // A fresh heartbeat skips the relaunch and resets the streak to 0.
    heartbeat(minutesAgo = 0, foreground = true)
    assertFalse(runJob())
    assertEquals(0, streak())
  }

  @Test
  fun theThirdRelaunchInARowRebootsOnlyAsDeviceOwner() {
    heartbeat(minutesAgo = 11, foreground = true)
    repeat(3) { assertTrue(runJob()) }
    assertEquals(3, streak())

    becomeDeviceOwner(app)
    // Once device owner, the fourth stale run logs REBOOT instead of relaunching and resets the
    // streak.
    assertFalse(runJob())
    assertEquals(0, streak())
    assertTrue(ShadowLog.getLogsForTag("WatchdogJobService").any { it.msg.startsWith("REBOOT") })
  }

  @Test
  fun schedulingTwiceLeavesOnePendingJob() {
    WatchdogJobService.schedule(app)
    WatchdogJobService.schedule(app)
    val jobs = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs
    assertEquals(1, jobs.size)
    // The repeated schedule adds no second job, and the one left has a 15-minute period.
    assertEquals(15 * 60_000L, jobs[0].intervalMillis)
  }
}
