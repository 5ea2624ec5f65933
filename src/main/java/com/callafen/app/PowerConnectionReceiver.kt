/*
 * Logs every received broadcast's action at info level; nothing else happens.
 */
package com.callafen.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class PowerConnectionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context?, intent: Intent?) {
    // A null intent logs action=null.
    Log.i("PowerConnectionReceiver", "onReceive action=${intent?.action}")
  }
}
