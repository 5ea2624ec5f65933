package com.callafen.app

import android.app.admin.DeviceAdminReceiver

/** The device-owner admin component that StoragePermissionGranter and WatchdogJobService name. */
class AppDeviceAdminReceiver : DeviceAdminReceiver()
