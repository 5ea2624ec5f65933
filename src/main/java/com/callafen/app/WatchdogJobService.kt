package com.callafen.app

import android.app.admin.DevicePolicyManager
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * ============================================================================
 * WATCHDOG JOB SERVICE
 * ============================================================================
 *
 * Job periódico (a cada 15 min) que re-lança o app se o heartbeat do JS
 * (lido via AppHeartbeatModule) estiver velho. Após vários relaunches
 * consecutivos sem o JS voltar, tenta reiniciar o device (só Device Owner).
 * O contador de relaunches fica em SharedPreferences.
 */
class WatchdogJobService : JobService() {

  /**
   * Catching Throwable keeps the periodic job from crashing the process.
   */
  override fun onStartJob(params: JobParameters?): Boolean {
    try {
      val heartbeatMs = AppHeartbeatModule.readHeartbeat(applicationContext)
      val foreground = AppHeartbeatModule.isForeground(applicationContext)
      val now = System.currentTimeMillis()

      // Sem heartbeat gravado: não re-lança.
      if (heartbeatMs > 0) {
        val staleness = now - heartbeatMs
        // Relança se:
        //  - sempre: heartbeat velho >= FROZEN_FOREGROUND_THRESHOLD_MS (mesmo em primeiro plano)
        //  - só em BACKGROUND: heartbeat velho >= STALE_THRESHOLD_MS
        val frozenForeground = staleness >= FROZEN_FOREGROUND_THRESHOLD_MS
        // Staleness decides the relaunch. At 6 min stale, the app is relaunched only in
        // background. At 11 min, it is relaunched in foreground too. A negative staleness, from
        // the clock moving backwards, never relaunches.
        val shouldRelaunch =
          frozenForeground || (!foreground && staleness >= STALE_THRESHOLD_MS)

        // O contador reflete relaunches CONSECUTIVOS: zera quando o heartbeat
        // está fresco (ramo else abaixo) ou após um reboot.
        if (shouldRelaunch) {
          // With a threshold of 3, the streak values 1 and 2 relaunch the app. At 3, a reboot is
          // attempted instead, about 30 min after the first stale check.
          val streak = readRelaunchStreak(applicationContext) + 1
          // Reinicia o device como ULTIMO RECURSO: o limiar exige N relaunches
          // consecutivos sem o JS voltar.
          if (streak >= REBOOT_RELAUNCH_THRESHOLD) {
            val rebooted = rebootDeviceAsLastResort(applicationContext)
            // The streak is reset only if the reboot starts. Otherwise it keeps growing, so every
            // later stale check tries to reboot and then relaunches.
            writeRelaunchStreak(applicationContext, if (rebooted) 0 else streak)
            if (!rebooted) {
              // reboot nao disponivel (nao e Device Owner): cai no fallback de relaunch
              relaunchApp(applicationContext)
            }
          } else {
            Log.w(TAG, "JS morto (staleness=${staleness}ms foreground=$foreground frozenFg=$frozenForeground streak=$streak) — relançando")
            writeRelaunchStreak(applicationContext, streak) // conta ANTES do relaunch
            relaunchApp(applicationContext)
          }
        } else {
          // JS vivo e fresco: zera o contador de relaunches consecutivos
          if (readRelaunchStreak(applicationContext) != 0) writeRelaunchStreak(applicationContext, 0)
        }
      }
    } catch (t: Throwable) {
      // Watchdog engole qualquer erro.
      Log.w(TAG, "onStartJob erro (ignorado): ${t.message}")
    }
    // false = o trabalho termina aqui (curto).
    return false
  }

  /**
   * Returning true asks JobScheduler to reschedule a job that was interrupted.
   */
  override fun onStopJob(params: JobParameters?): Boolean {
    // true = um onStartJob parcial em execução deve ser re-agendado
    return true
  }

  companion object {
    private const val TAG = "WatchdogJobService"
    /**
     * This id must not be reused by another job in this app.
     */
    private const val JOB_ID = 778899
    /**
     * 15 min is the smallest periodic interval JobScheduler allows.
     */
    private const val INTERVAL_MS = 15L * 60L * 1000L // 15min
    // App em BACKGROUND com o heartbeat velho há 5min ou mais: relança.
    private const val STALE_THRESHOLD_MS = 5L * 60L * 1000L // 5min
    // Heartbeat velho há 10min ou mais: relança mesmo com o app em primeiro plano.
    private const val FROZEN_FOREGROUND_THRESHOLD_MS = 10L * 60L * 1000L // 10min
    private const val KEY_RELAUNCH_STREAK = "watchdog_relaunch_streak"
    // Quantos relaunches CONSECUTIVOS sem o JS voltar antes de reiniciar o
    // device. Reiniciar e ultimo recurso (so Device Owner).
    private const val REBOOT_RELAUNCH_THRESHOLD = 3

    fun schedule(context: Context) {
      try {
        val scheduler = (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler) ?: return
        // Guard: se já tem o job agendado, não recriar.
        try {
          // The job is matched only by JOB_ID. While a job with this id is pending, changes to
          // INTERVAL_MS or other builder settings do not take effect.
          for (pending in scheduler.allPendingJobs) {
            if (pending.id == JOB_ID) return
          }
        } catch (_: Throwable) {
          // se listar pendentes falhar, segue pra agendar
        }
        val component = ComponentName(context, WatchdogJobService::class.java)
        // setPersisted needs the RECEIVE_BOOT_COMPLETED permission for the job to survive a
        // reboot.
        val info = JobInfo.Builder(JOB_ID, component)
          .setPeriodic(INTERVAL_MS)
          .setPersisted(true) // sobrevive ao reboot
          .setRequiresCharging(false) // agenda sem exigir carga
          .build()
        val rc = scheduler.schedule(info)
        Log.i(TAG, "Watchdog job scheduled result=$rc")
      } catch (t: Throwable) {
        Log.w(TAG, "schedule failed (ignorado): ${t.message}")
      }
    }

    /**
     * Re-lança o app.
     *
     * Tentativa via PackageManager.getLaunchIntentForPackage primeiro; fallback
     * Intent(MainActivity). Flags FLAG_ACTIVITY_NEW_TASK |
     * FLAG_ACTIVITY_RESET_TASK_IF_NEEDED.
     */
    private fun relaunchApp(context: Context) {
      try {
        // This is null when the package has no launcher activity.
        var intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        if (intent == null) {
          intent = Intent(context, MainActivity::class.java)
        }
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-Activity context.
        intent.addFlags(
          Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
        )
        context.startActivity(intent)
        Log.w(TAG, "Watchdog relançou a MainActivity (JS estava morto)")
      } catch (t: Throwable) {
        Log.w(TAG, "relaunch failed (ignorado): ${t.message}")
      }
    }

    /** Lê o contador de relaunches consecutivos das SharedPreferences. */
    private fun readRelaunchStreak(context: Context): Int {
      return try {
        // The preferences name must match the one in writeRelaunchStreak.
        context.getSharedPreferences("callafen_watchdog", Context.MODE_PRIVATE)
          .getInt(KEY_RELAUNCH_STREAK, 0)
      } catch (_: Throwable) {
        // A failed read counts as 0, which restarts the streak.
        0
      }
    }

    private fun writeRelaunchStreak(context: Context, value: Int) {
      try {
        context.getSharedPreferences("callafen_watchdog", Context.MODE_PRIVATE)
          .edit().putInt(KEY_RELAUNCH_STREAK, value).apply()
      } catch (t: Throwable) {
        Log.w(TAG, "writeRelaunchStreak falhou (ignorado): ${t.message}")
      }
    }

    /**
     * ULTIMO RECURSO: reinicia o device quando o JS nao volta mesmo apos
     * varios relaunches. Usa DevicePolicyManager.reboot() e so funciona se o
     * app for Device Owner; caso contrario retorna false e o relaunch continua
     * como fallback.
     */
    private fun rebootDeviceAsLastResort(context: Context): Boolean {
      return try {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager ?: return false
        if (!dpm.isDeviceOwnerApp(context.packageName)) {
          Log.w(TAG, "reboot pulado: app não é Device Owner")
          return false
        }
        // The admin component passed here must belong to the device owner, or reboot throws.
        val admin = ComponentName(context, AppDeviceAdminReceiver::class.java)
        Log.w(TAG, "REBOOT de último recurso (JS morto após $REBOOT_RELAUNCH_THRESHOLD relaunches)")
        dpm.reboot(admin)
        true
      } catch (t: Throwable) {
        Log.w(TAG, "reboot falhou (ignorado): ${t.message}")
        false
      }
    }
  }
}
