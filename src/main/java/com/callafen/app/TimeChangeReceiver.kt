/*
 * Records each received broadcast's action in the info log and does nothing further.
 */
package com.callafen.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class TimeChangeReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context?, intent: Intent?) {
    // The context goes unused.
    Log.i("TimeChangeReceiver", "onReceive action=${intent?.action}")
  }
}
