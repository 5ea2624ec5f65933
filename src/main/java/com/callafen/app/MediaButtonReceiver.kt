package com.callafen.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class MediaButtonReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    // This only logs. A null intent or action is logged as "null".
    Log.i("MediaButtonReceiver", "onReceive action=${intent?.action}")
  }
}
