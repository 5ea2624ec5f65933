/*
 * Connects Android storage and USB host APIs to a React Native JavaScript layer. It finds mounted
 * removable volumes, lists the image and video files on them, reports permission and USB host
 * state, and emits USB_MOUNTED and USB_UNMOUNTED events. Discovery runs in stages: StorageManager
 * volumes first, then a folder list chosen by the detected device type, and, in getConnectedUSBs
 * only, a last pass over every known folder. A dedicated HandlerThread runs the polling loop and
 * the delayed retry scans, and mount events are handed to the main looper before reaching
 * JavaScript. The polling state is shared by startUSBPolling, stopUSBPolling and invalidate, and
 * invalidate ends the thread that every later post depends on.
 */
package com.callafen.app.usb

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.util.Log
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.callafen.app.permissions.StoragePermissionGranter
import java.io.File

/**
 * The HandlerThread is started as soon as an instance is constructed, before any bridge method is
 * called, and it stays alive until invalidate quits it.
 */
class USBStorageModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    
    companion object {
        /**
         * getName returns this string, so JavaScript must look the module up under exactly this
         * name.
         */
        const val NAME = "USBStorageModule"
        private const val TAG = "USBStorageModule"
        /**
         * With 3 attempts and a 1500 ms delay, getConnectedUSBsWithRetry scans at most three
         * times. The last scan starts roughly 3000 ms after the first, plus however long the
         * earlier scans took.
         */
        private const val MAX_RETRIES = 3
        private const val MOUNT_RETRY_DELAY_MS = 1500L

        /**
         * Worked backoff: the interval stays at 3000 ms for the first two empty scans, then
         * doubles on each empty scan from the third onward: 6000, 12000, 24000, 48000, then 60000
         * ms, where the cap holds it.
         */
        private const val POLLING_INTERVAL_MS = 3000L
        private const val POLLING_MAX_INTERVAL_MS = 60_000L
        private const val POLLING_BACKOFF_FACTOR = 2L
        // Quantas varreduras vazias seguidas até começar o backoff.
        private const val EMPTY_SCANS_BEFORE_BACKOFF = 3

        /**
         * Compared with the lowercased extension in scanDirectory. A file whose extension is in
         * neither set is not reported, so the two sets together decide which files listMediaFiles
         * returns.
         */
        val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "bmp", "webp")
        val VIDEO_EXTENSIONS = setOf("mp4", "mkv", "avi", "mov", "webm", "m4v", "3gp")
        
        /**
         * Appended to every device-specific list. isValidUSBMount rejects these two folders
         * themselves, so the fallback scans can only report their children.
         */
        val AOSP_PATHS = listOf("/mnt/media_rw", "/storage")
        
        /**
         * Added after the device-specific list and AOSP_PATHS, so these folders are always tried,
         * and always tried last.
         */
        val GENERIC_PATHS = listOf(
            "/mnt/usb_storage",
            "/mnt/usb",
            "/mnt/external_sd",
            "/mnt/sdcard",
            "/mnt/usb0",
            "/mnt/usb1",
            "/mnt/usb2"
        )
        
        /**
         * Each per-type list below is tried first when its type is detected. Its order sets the
         * order of the fallback scan and of the entries it reports.
         */
        val FIRE_TV_PATHS = listOf("/mnt/usb1", "/mnt/usb2", "/mnt/usb3", "/mnt/media_rw")
        
        val XIAOMI_PATHS = listOf("/storage", "/mnt/media_rw", "/mnt/usb_storage")
        
        val AMLOGIC_PATHS = listOf(
            "/mnt/sda1", "/mnt/sda2", "/mnt/sdb1",
            "/mnt/usb/sda1", "/mnt/usb/sda2", "/mnt/usb/sdb1",
            "/mnt/media_rw"
        )
        
        val ROCKCHIP_PATHS = listOf("/mnt/usb_storage", "/mnt/media_rw", "/mnt/sdcard/usb", "/mnt/external_sd")
        
        val ALLWINNER_PATHS = listOf("/mnt/sda1", "/mnt/sda2", "/mnt/sdcard/usb", "/udisk")
        
        val REALTEK_PATHS = listOf("/tmp/usbmounts", "/mnt/sda1", "/mnt/usb_storage")
        
        val TCL_PATHS = listOf("/storage", "/mnt/media_rw", "/mnt/usb", "/mnt/usb_storage")
        
        val BLOCK_DEVICE_PATHS = listOf(
            "/dev/block/sda1", "/dev/block/sda2",
            "/dev/block/sdb1", "/dev/block/vold"
        )
        
        /**
         * Matched as plain string prefixes by shouldIgnorePath. Anything below these roots, for
         * example a folder under /storage/emulated, is never reported as USB storage.
         */
        val IGNORED_PATHS = setOf(
            "/storage/emulated",
            "/storage/self", 
            "/mnt/runtime",
            "/mnt/secure",
            "/mnt/asec",
            "/mnt/obb"
        )
    }
    
    override fun getName(): String = NAME
    
    /**
     * The conditions are tested top to bottom and the first match wins. A device whose strings
     * satisfy several rules gets the earliest label. Each test is a substring check on a
     * lowercased Build field, so a value that merely contains one of the listed fragments anywhere
     * is enough. A device that matches nothing becomes "AOSP".
     */
    private fun getDeviceType(): String {
        val manufacturer = Build.MANUFACTURER.lowercase()
        val model = Build.MODEL.lowercase()
        val board = Build.BOARD.lowercase()
        val hardware = Build.HARDWARE.lowercase()
        
        return when {
            manufacturer.contains("amazon") || model.contains("aftm") || model.contains("aftn") || model.contains("aftt") -> "FIRE_TV"
            manufacturer.contains("xiaomi") || model.contains("mibox") || model.contains("mi box") -> "XIAOMI"
            manufacturer.contains("tcl") || model.contains("tcl") -> "TCL"
            board.contains("amlogic") || hardware.contains("amlogic") || board.contains("p212") || board.contains("p230") || board.contains("q200") -> "AMLOGIC"
            board.contains("rockchip") || hardware.contains("rk3") || board.contains("rk3228") || board.contains("rk3229") || board.contains("rk3288") || board.contains("rk3328") || board.contains("rk3399") -> "ROCKCHIP"
            board.contains("allwinner") || hardware.contains("sun") || board.contains("h3") || board.contains("h6") -> "ALLWINNER"
            hardware.contains("realtek") || board.contains("rtd") -> "REALTEK"
            else -> "AOSP"
        }
    }
    
    /**
     * The detected list comes first, then AOSP_PATHS, then GENERIC_PATHS, and distinct keeps the
     * first occurrence of each folder. For "ROCKCHIP" the 4 own folders gain "/storage" from
     * AOSP_PATHS and five new generic ones, giving 10 entries. For plain "AOSP" the list appears
     * twice and collapses to 2 + 7 = 9 entries.
     */
    private fun getDeviceSpecificPaths(): List<String> {
        val deviceType = getDeviceType()
        
        Log.d(TAG, "Device type detected: $deviceType (${Build.MANUFACTURER} ${Build.MODEL} ${Build.BOARD})")
        
        return (when (deviceType) {
            "FIRE_TV" -> FIRE_TV_PATHS
            "XIAOMI" -> XIAOMI_PATHS
            "TCL" -> TCL_PATHS
            "AMLOGIC" -> AMLOGIC_PATHS
            "ROCKCHIP" -> ROCKCHIP_PATHS
            "ALLWINNER" -> ALLWINNER_PATHS
            "REALTEK" -> REALTEK_PATHS
            else -> AOSP_PATHS
        } + AOSP_PATHS + GENERIC_PATHS).distinct()
    }
    
    /**
     * Pure prefix test on the raw string with no path normalisation, so callers pass either the
     * path as found or, in isValidUSBMount, its canonical form.
     */
    private fun shouldIgnorePath(path: String): Boolean {
        return IGNORED_PATHS.any { path.startsWith(it) }
    }

    /**
     * Expõe se o device tem port USB-host e quantos dispositivos em modo mass-storage existem,
     * sem nunca lançar: qualquer falha é devolvida como `available=false` com `reason`.
     */
    @ReactMethod
    fun getUsbHostState(promise: Promise) {
        // Created outside the try so that the catch can still resolve with whatever was already
        // put before the failure, such as hasHostFeature.
        val result = Arguments.createMap()
        try {
            val hasHostFeature = reactContext.packageManager
                .hasSystemFeature(PackageManager.FEATURE_USB_HOST)
            result.putBoolean("hasHostFeature", hasHostFeature)

            // A safe cast, so a missing service turns into the "unavailable" answer instead of an
            // exception.
            val usbManager = reactContext.getSystemService(Context.USB_SERVICE) as? UsbManager
            if (usbManager == null) {
                result.putBoolean("available", false)
                result.putInt("deviceCount", 0)
                result.putInt("massStorageCount", 0)
                result.putString("reason", "UsbManager indisponível")
                promise.resolve(result)
                return
            }

            // A null device list is treated as no devices, which gives counts of zero rather than
            // a failure.
            val devices = usbManager.deviceList ?: emptyMap()
            // A device counts once if its own class is mass storage, or if any of its interfaces
            // is. A device that declares its class per interface but has one mass-storage
            // interface is therefore still counted.
            val massStorageCount = devices.values.count { device ->
                device.deviceClass == UsbConstants.USB_CLASS_MASS_STORAGE ||
                    (0 until device.interfaceCount).any {
                        device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE
                    }
            }
            result.putBoolean("available", true)
            result.putInt("deviceCount", devices.size)
            result.putInt("massStorageCount", massStorageCount)
            promise.resolve(result)
        } catch (e: Throwable) {
            Log.w(TAG, "getUsbHostState falhou (degradando): ${e.message}")
            result.putBoolean("available", false)
            result.putInt("deviceCount", 0)
            result.putInt("massStorageCount", 0)
            result.putString("reason", e.message ?: e::class.java.simpleName)
            promise.resolve(result)
        }
    }
    
    /**
     * Reports the raw Build fields next to the detected type and the exact ordered folder list
     * that the fallback scan would try.
     */
    @ReactMethod
    fun getDeviceInfo(promise: Promise) {
        try {
            val deviceType = getDeviceType()
            val paths = getDeviceSpecificPaths()
            
            val info = Arguments.createMap().apply {
                putString("manufacturer", Build.MANUFACTURER)
                putString("model", Build.MODEL)
                putString("board", Build.BOARD)
                putString("hardware", Build.HARDWARE)
                putString("device", Build.DEVICE)
                putString("product", Build.PRODUCT)
                putInt("sdkVersion", Build.VERSION.SDK_INT)
                putString("detectedType", deviceType)
                val pathsArray = Arguments.createArray()
                paths.forEach { pathsArray.pushString(it) }
                putArray("searchPaths", pathsArray)
            }
            
            Log.i(TAG, "Device Info: type=$deviceType, manufacturer=${Build.MANUFACTURER}, model=${Build.MODEL}, board=${Build.BOARD}")
            promise.resolve(info)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get device info", e)
            promise.reject("DEVICE_INFO_ERROR", e.message, e)
        }
    }
    
    /**
     * All polling runs and delayed retry scans execute on this thread's looper, so the file system
     * work stays off the calling thread.
     */
    private val pollingThread = HandlerThread("USBPollingThread").apply { start() }
    private val handler = Handler(pollingThread.looper)
    /**
     * Mount and unmount events are posted here, so JavaScript emission happens on the main thread,
     * not on the polling thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the loop currently in use. A run compares itself with this by identity, and an older
     * runnable left queued after a restart stops itself at that check.
     */
    @Volatile private var pollingRunnable: Runnable? = null
    @Volatile private var isPollingActive = false
    /**
     * Paths seen by the previous successful polling scan. Each new scan is diffed against this set
     * to decide which events to send.
     */
    private var lastKnownDevices = mutableSetOf<String>()
    /**
     * Delay before the next polling run. startUSBPolling resets it, and each run recomputes it.
     */
    private var currentPollingIntervalMs: Long = POLLING_INTERVAL_MS
    /**
     * Counts scans in a row that found nothing. Any scan that finds a device sets it back to zero.
     */
    private var consecutiveEmptyScans = 0

    /**
     * Próximo intervalo do polling conforme o estado das varreduras: após
     * [EMPTY_SCANS_BEFORE_BACKOFF] varreduras vazias seguidas, dobra a cada varredura vazia até
     * o teto; uma varredura com dispositivo volta ao intervalo quente. Puro, sem efeito colateral.
     */
    private fun computeNextPollingInterval(current: Long, emptyScans: Int): Long {
        // Worked example with the cap at 60000: current 48000 and 5 empty scans gives min(96000,
        // 60000) = 60000. Current 3000 and 2 empty scans stays 3000. Any value with 0 empty scans
        // returns straight to 3000.
        return when {
            emptyScans == 0 -> POLLING_INTERVAL_MS
            emptyScans >= EMPTY_SCANS_BEFORE_BACKOFF ->
                (current * POLLING_BACKOFF_FACTOR).coerceAtMost(POLLING_MAX_INTERVAL_MS)
            else -> current
        }
    }
    
    @ReactMethod
    fun startUSBPolling(promise: Promise) {
        try {
            // A second start while the loop runs is a no-op that still resolves true. This keeps
            // the loop from being doubled.
            if (isPollingActive) {
                Log.d(TAG, "Polling already active")
                promise.resolve(true)
                return
            }

            isPollingActive = true
            Log.i(TAG, "Starting USB polling (hot=${POLLING_INTERVAL_MS}ms, teto=${POLLING_MAX_INTERVAL_MS}ms)")

            // Resetting the counters here means a restart always begins at the fast interval, even
            // if the earlier loop had backed off.
            consecutiveEmptyScans = 0
            currentPollingIntervalMs = POLLING_INTERVAL_MS

            pollingRunnable = object : Runnable {
                override fun run() {
                    // This flag is checked once per run, before the scan starts, so a stop that
                    // happens during a scan does not interrupt that scan. A runnable that a later
                    // start has replaced ends here too, so only one loop polls.
                    if (!isPollingActive || pollingRunnable !== this) return

                    try {
                        // A missing path becomes "", which still counts as a found entry. The set
                        // also merges duplicate paths from one scan.
                        val currentDevices = scanAllUSBDevicesSync().map {
                            it.getString("path") ?: ""
                        }.toSet()

                        if (currentDevices.isEmpty()) {
                            consecutiveEmptyScans++
                        } else {
                            consecutiveEmptyScans = 0
                        }
                        val previousIntervalMs = currentPollingIntervalMs
                        currentPollingIntervalMs = computeNextPollingInterval(
                            currentPollingIntervalMs, consecutiveEmptyScans
                        )
                        if (previousIntervalMs != currentPollingIntervalMs) {
                            Log.i(TAG, "Polling interval: ${previousIntervalMs}ms → ${currentPollingIntervalMs}ms (vazios=$consecutiveEmptyScans)")
                        }

                        // Set differences give the events. For example, previous {A, B} and
                        // current {B, C} give new {C} and removed {A}, while B sends nothing.
                        val newDevices = currentDevices - lastKnownDevices
                        val removedDevices = lastKnownDevices - currentDevices
                        
                        if (newDevices.isNotEmpty()) {
                            Log.i(TAG, "Polling: New USB devices detected: $newDevices")
                            // newDevices is a fresh set, so the posted lambda keeps its own
                            // snapshot even after lastKnownDevices is replaced below.
                            mainHandler.post {
                                newDevices.forEach { path ->
                                    onUSBMounted(path)
                                }
                            }
                        }
                        
                        if (removedDevices.isNotEmpty()) {
                            Log.i(TAG, "Polling: USB devices removed: $removedDevices")
                            mainHandler.post {
                                removedDevices.forEach { path ->
                                    onUSBUnmounted(path)
                                }
                            }
                        }
                        
                        // Replaced only when the scan finished without throwing. A failed scan
                        // leaves the old set, so the next successful scan diffs against the last
                        // good state.
                        lastKnownDevices = currentDevices.toMutableSet()
                    } catch (e: Exception) {
                        Log.e(TAG, "Polling error", e)
                    }

                    // Rescheduled even after an error, using the interval just computed. The loop
                    // therefore runs until the flag check at the top stops it.
                    handler.postDelayed(this, currentPollingIntervalMs)
                }
            }
            
            // The first run is queued right away, with no delay, so the first scan happens as soon
            // as the polling thread is free.
            handler.post(pollingRunnable!!)
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start polling", e)
            promise.reject("POLLING_ERROR", e.message, e)
        }
    }
    
    @ReactMethod
    fun stopUSBPolling(promise: Promise) {
        try {
            // The flag is cleared before the queued callbacks are removed. A run already in
            // progress may post itself once more, but that next run exits at its flag check.
            isPollingActive = false
            pollingRunnable?.let { handler.removeCallbacks(it) }
            pollingRunnable = null
            Log.i(TAG, "USB polling stopped")
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop polling", e)
            promise.reject("POLLING_ERROR", e.message, e)
        }
    }
    
    @ReactMethod
    fun isPollingActive(promise: Promise) {
        // Reports the volatile flag as it is right now. After a stop, a run that was mid-scan may
        // still finish.
        promise.resolve(isPollingActive)
    }
    
    /**
     * Scan síncrono de todos os dispositivos USB
     */
    private fun scanAllUSBDevicesSync(): List<ReadableMap> {
        // Shared by polling, the retry scan and diagnostics. Unlike getConnectedUSBs it never runs
        // the aggressive scan, and its StorageManager entries carry no deviceType field.
        val devices = mutableListOf<ReadableMap>()
        
        // Método 1: StorageManager API
        try {
            // A failed cast or a failing volume query is caught below, so this stage then yields
            // nothing and the fallback scan runs instead.
            val storageManager = reactContext.getSystemService(Context.STORAGE_SERVICE) as StorageManager
            storageManager.storageVolumes.forEach { volume ->
                if (volume.isRemovable && volume.state == Environment.MEDIA_MOUNTED) {
                    val path = getVolumePath(volume)
                    if (path != null && !shouldIgnorePath(path)) {
                        devices.add(Arguments.createMap().apply {
                            putString("path", path)
                            putString("label", volume.getDescription(reactContext) ?: "USB Storage")
                            putBoolean("isRemovable", true)
                            putString("state", volume.state)
                            putString("uuid", volume.uuid ?: "")
                            putString("source", "StorageManager")
                        })
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "StorageManager scan failed", e)
        }
        
        // Método 2: Fallback paths (se StorageManager não encontrou nada)
        if (devices.isEmpty()) {
            val fallbackDevices = Arguments.createArray()
            scanFallbackPathsEnhanced(fallbackDevices)
            // Copies the fallback entries into the Kotlin list. A null map at any index is
            // skipped.
            for (i in 0 until fallbackDevices.size()) {
                fallbackDevices.getMap(i)?.let { devices.add(it) }
            }
        }
        
        return devices
    }
    
    @ReactMethod
    fun checkStoragePermission(promise: Promise) {
        try {
            // Storage counts as granted if either every required runtime permission is held or
            // all-files access is on.
            val granted = StoragePermissionGranter.hasAllPermissions(reactContext) ||
                StoragePermissionGranter.hasAllFilesAccess()
            val isDeviceOwner = StoragePermissionGranter.isDeviceOwner(reactContext)

            Log.d(TAG, "checkStoragePermission: granted=$granted, SDK=${Build.VERSION.SDK_INT}, deviceOwner=$isDeviceOwner")

            val result = Arguments.createMap().apply {
                putBoolean("granted", granted)
                putInt("sdkVersion", Build.VERSION.SDK_INT)
                // canRequest is true only when access is missing and the app is device owner. A
                // granted app or one that is not device owner gets false.
                putBoolean("canRequest", !granted && isDeviceOwner)
                putBoolean("isDeviceOwner", isDeviceOwner)
            }

            promise.resolve(result)
        } catch (e: Exception) {
            Log.e(TAG, "checkStoragePermission failed", e)
            promise.reject("PERMISSION_ERROR", "Failed to check permission: ${e.message}", e)
        }
    }
    
    @ReactMethod
    fun requestStoragePermission(promise: Promise) {
        try {
            val result = StoragePermissionGranter.ensureGranted(reactContext)

            val map = Arguments.createMap().apply {
                putBoolean("granted", result.granted)
                putString(
                    "status",
                    when {
                        result.method == "already_granted" -> "already_granted"
                        result.granted -> "granted"
                        !result.deviceOwner -> "denied_no_device_owner"
                        else -> "denied"
                    }
                )
                putBoolean("isDeviceOwner", result.deviceOwner)
                val failed = Arguments.createArray()
                result.failedPermissions.forEach { failed.pushString(it) }
                putArray("failedPermissions", failed)
            }

            Log.i(TAG, "requestStoragePermission → granted=${result.granted} method=${result.method}")
            promise.resolve(map)
        } catch (e: Exception) {
            Log.e(TAG, "requestStoragePermission failed", e)
            promise.reject("PERMISSION_ERROR", "Failed to request permission: ${e.message}", e)
        }
    }
    
    @ReactMethod
    fun getConnectedUSBs(promise: Promise) {
        try {
            // Computed once and stamped on every StorageManager entry, so the JavaScript side
            // knows which folder profile was used.
            val deviceType = getDeviceType()
            
            val storageManager = reactContext.getSystemService(Context.STORAGE_SERVICE) as StorageManager
            val volumes = storageManager.storageVolumes
            val devices = Arguments.createArray()
            val foundPaths = mutableSetOf<String>()
            
            Log.d(TAG, "=== USB SCAN START ===")
            Log.d(TAG, "Device: ${Build.MANUFACTURER} ${Build.MODEL} (${Build.BOARD})")
            Log.d(TAG, "Device type: $deviceType")
            Log.d(TAG, "Scanning ${volumes.size} storage volumes via StorageManager")
            
            for (volume in volumes) {
                val isRemovable = volume.isRemovable
                val state = volume.state
                val path = getVolumePath(volume)
                val uuid = volume.uuid
                
                Log.d(TAG, "Volume: path=$path, removable=$isRemovable, state=$state, uuid=$uuid")
                
                // A volume needs all three: removable, mounted state and a known path. The ignore
                // test then drops internal-storage roots.
                if (isRemovable && state == Environment.MEDIA_MOUNTED && path != null) {
                    if (shouldIgnorePath(path)) continue
                    
                    devices.pushMap(Arguments.createMap().apply {
                        putString("path", path)
                        putString("label", volume.getDescription(reactContext) ?: "USB Storage")
                        putBoolean("isRemovable", true)
                        putString("state", state)
                        putString("uuid", uuid ?: "")
                        putString("source", "StorageManager")
                        putString("deviceType", deviceType)
                    })
                    foundPaths.add(path)
                    Log.i(TAG, "✓ Found USB via StorageManager: $path")
                }
            }
            
            // The device-specific folder scan runs only if StorageManager found nothing.
            if (devices.size() == 0) {
                Log.d(TAG, "No volumes found via StorageManager, trying fallback paths for $deviceType")
                scanFallbackPathsEnhanced(devices)
            }
            
            // The union of every folder list is tried as a last resort. It runs only when both
            // earlier stages came back empty.
            if (devices.size() == 0) {
                Log.d(TAG, "Still no USB found, trying aggressive scan of all known paths")
                scanAllKnownPaths(devices, foundPaths)
            }
            
            Log.i(TAG, "=== USB SCAN COMPLETE: Found ${devices.size()} device(s) ===")
            promise.resolve(devices)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get USB devices", e)
            promise.reject("USB_ERROR", "Failed to get USB devices: ${e.message}", e)
        }
    }
    
    /**
     * Repete o scan até MAX_RETRIES vezes para USB montado tardiamente
     */
    @ReactMethod
    fun getConnectedUSBsWithRetry(promise: Promise) {
        // Captured by the local function, so the count survives across the delayed calls on the
        // polling thread.
        var attempts = 0
        
        // The first attempt runs on the calling thread, and every retry runs on the polling thread
        // through handler.
        fun attemptScan() {
            attempts++
            Log.d(TAG, "USB scan attempt $attempts/$MAX_RETRIES")
            
            try {
                val devices = scanAllUSBDevicesSync()
                
                // The promise settles on the first non-empty scan, or after the third attempt even
                // if that scan is empty. An empty array is a valid final answer.
                if (devices.isEmpty() && attempts < MAX_RETRIES) {
                    Log.d(TAG, "No USB found, retrying in ${MOUNT_RETRY_DELAY_MS}ms...")
                    handler.postDelayed({ attemptScan() }, MOUNT_RETRY_DELAY_MS)
                } else {
                    val result = Arguments.createArray()
                    devices.forEach { device ->
                        result.pushMap(Arguments.createMap().apply {
                            // Each device is rebuilt as a new map from its hashmap form. Only
                            // String, Boolean, Int and Double values are copied, and any other
                            // type is dropped. The scanned maps hold only strings and booleans.
                            device.toHashMap().forEach { (key, value) ->
                                when (value) {
                                    is String -> putString(key, value)
                                    is Boolean -> putBoolean(key, value)
                                    is Int -> putInt(key, value)
                                    is Double -> putDouble(key, value)
                                }
                            }
                        })
                    }
                    Log.i(TAG, "USB scan completed after $attempts attempt(s): found ${devices.size} device(s)")
                    promise.resolve(result)
                }
            } catch (e: Exception) {
                // Exceptions also consume an attempt. The promise is rejected only once the third
                // attempt has failed, and earlier failures are retried after the same delay.
                if (attempts >= MAX_RETRIES) {
                    Log.e(TAG, "USB scan failed after $attempts attempts", e)
                    promise.reject("USB_ERROR", "Failed after $attempts attempts: ${e.message}", e)
                } else {
                    handler.postDelayed({ attemptScan() }, MOUNT_RETRY_DELAY_MS)
                }
            }
        }
        
        attemptScan()
    }
    
    @ReactMethod
    fun listMediaFiles(path: String, promise: Promise) {
        try {
            val dir = File(path)
            
            Log.d(TAG, "listMediaFiles: Starting scan of $path")
            Log.d(TAG, "listMediaFiles: exists=${dir.exists()}, isDir=${dir.isDirectory}, canRead=${dir.canRead()}")
            
            if (!dir.exists()) {
                Log.e(TAG, "Directory does not exist: $path")
                promise.reject("INVALID_PATH", "Directory does not exist: $path")
                return
            }
            
            if (!dir.isDirectory) {
                Log.e(TAG, "Path is not a directory: $path")
                promise.reject("INVALID_PATH", "Path is not a directory: $path")
                return
            }
            
            // The root is listed here only to tell an unreadable folder apart. In that case the
            // method resolves an empty array instead of rejecting, and scanDirectory then lists
            // the root again.
            var files: Array<File>? = null
            try {
                files = dir.listFiles()
            } catch (e: SecurityException) {
                Log.e(TAG, "SecurityException listing files in $path", e)
            }
            
            if (files == null) {
                Log.e(TAG, "Cannot list files in directory: $path (listFiles returned null)")
                promise.resolve(Arguments.createArray())
                return
            }
            
            val itemCount = files.size
            Log.d(TAG, "listMediaFiles: Found $itemCount items in root directory")
            
            val mediaFiles = Arguments.createArray()
            var scannedCount = 0
            
            // With depth starting at 0 and maxDepth 3, the root and three levels of subfolders are
            // searched. Anything deeper is not visited.
            scanDirectory(dir, mediaFiles, 0, 3) {
                scannedCount++
            }
            
            Log.i(TAG, "Found ${mediaFiles.size()} media files after scanning $scannedCount items in $path")
            promise.resolve(mediaFiles)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to scan directory: $path", e)
            promise.reject("SCAN_ERROR", "Failed to scan directory: ${e.message}", e)
        }
    }
    
    @ReactMethod
    fun checkPath(path: String, promise: Promise) {
        try {
            val dir = File(path)
            var canActuallyRead = false
            
            try {
                // Read access is judged by whether listing succeeds, not by File.canRead. A path
                // that is missing or is not a directory therefore reports false.
                if (dir.exists() && dir.isDirectory) {
                    val files = dir.listFiles()
                    canActuallyRead = files != null
                }
            } catch (e: SecurityException) {
                Log.w(TAG, "SecurityException checking read access for $path", e)
            }
            
            Log.d(TAG, "checkPath: path=$path, exists=${dir.exists()}, isDir=${dir.isDirectory}, canRead=${dir.canRead()}, canActuallyRead=$canActuallyRead")
            
            val result = Arguments.createMap().apply {
                putBoolean("exists", dir.exists())
                putBoolean("isDirectory", dir.isDirectory)
                // Both keys carry the same listing-based answer. File.canRead is only written to
                // the log.
                putBoolean("isReadable", canActuallyRead)
                putBoolean("canRead", canActuallyRead)
                putString("path", path)
            }
            promise.resolve(result)
        } catch (e: Exception) {
            Log.e(TAG, "checkPath failed for $path", e)
            promise.reject("CHECK_ERROR", "Failed to check path: ${e.message}", e)
        }
    }
    
    private fun scanDirectory(dir: File, result: WritableArray, depth: Int, maxDepth: Int, onItemScanned: () -> Unit) {
        // Depth is checked on entry, so a folder at depth maxDepth is still listed, but its
        // subfolders return immediately.
        if (depth > maxDepth) return
        
        val files = dir.listFiles() 
        // An unreadable folder, or one that cannot be listed, is skipped silently, with no effect
        // on the rest of the walk.
        if (files == null) return
        
        for (file in files) {
            // Counted before the hidden-name test, so every entry seen adds to scannedCount,
            // including hidden entries, folders and non-media files.
            onItemScanned()
            
            // Names starting with a dot are skipped, and for a hidden folder that means its whole
            // subtree is skipped too.
            if (file.name.startsWith(".")) continue
            
            if (file.isDirectory) {
                scanDirectory(file, result, depth + 1, maxDepth, onItemScanned)
            } else if (file.isFile && file.canRead()) {
                // Lowercased, so "PHOTO.JPG" gives "jpg" and becomes an image. A file with no dot
                // has an empty extension and is never listed.
                val ext = file.extension.lowercase()
                val mediaType = when {
                    IMAGE_EXTENSIONS.contains(ext) -> "image"
                    VIDEO_EXTENSIONS.contains(ext) -> "video"
                    else -> null
                }
                
                if (mediaType != null) {
                    result.pushMap(Arguments.createMap().apply {
                        putString("path", file.absolutePath)
                        putString("filename", file.name)
                        putString("type", mediaType)
                        // The bridge maps have no long type, so size and time are sent as doubles.
                        putDouble("size", file.length().toDouble())
                        putDouble("lastModified", file.lastModified().toDouble())
                        putString("extension", ext)
                    })
                }
            }
        }
    }
    
    private fun getVolumePath(volume: StorageVolume): String? {
        return try {
            // Looks up getPath by reflection at run time. If the method is missing or blocked, the
            // code falls through to the second way.
            val getPathMethod = volume.javaClass.getMethod("getPath")
            getPathMethod.invoke(volume) as? String
        } catch (e: Exception) {
            Log.w(TAG, "Failed to get path via reflection, trying directory method", e)
            try {
                // From Android 11 (API 30) the public directory is used. Older versions build
                // "/storage/<uuid>", so a volume with uuid "ABCD-1234" gives "/storage/ABCD-1234",
                // and a volume with no uuid gives null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    volume.directory?.absolutePath
                } else {
                    volume.uuid?.let { "/storage/$it" }
                }
            } catch (e2: Exception) {
                Log.e(TAG, "Failed to get volume path", e2)
                null
            }
        }
    }
    
    /**
     * For each folder in the device-specific order, the folder itself is reported if it passes
     * isValidUSBMount. Only when it fails are its direct children tested, so at most one extra
     * level is looked at.
     */
    private fun scanFallbackPathsEnhanced(result: WritableArray) {
        val deviceType = getDeviceType()
        val paths = getDeviceSpecificPaths()
        val foundPaths = mutableSetOf<String>()
        
        Log.d(TAG, "Fallback scan using ${paths.size} paths for device type: $deviceType")
        
        for (basePath in paths) {
            val baseDir = File(basePath)
            
            Log.d(TAG, "Checking base path: $basePath (exists=${baseDir.exists()}, isDir=${baseDir.isDirectory})")
            
            if (!baseDir.exists() || !baseDir.isDirectory) continue
            
            // "/storage" fails this test because it is in AOSP_PATHS, so its children are tried
            // instead. For example, "/storage/ABCD-1234" would be reported, while
            // "/storage/emulated" and "/storage/self" are dropped by the ignore list.
            if (isValidUSBMount(baseDir) && !shouldIgnorePath(basePath) && basePath !in foundPaths) {
                Log.i(TAG, "✓ Found USB at base path: $basePath")
                addUSBDevice(result, baseDir, deviceType, "fallback_direct")
                foundPaths.add(basePath)
                continue
            }
            
            // Errors are caught per base folder, so one unreadable root does not stop the scan of
            // the remaining folders.
            try {
                val subDirs = baseDir.listFiles()
                if (subDirs != null) {
                    for (dir in subDirs) {
                        val path = dir.absolutePath
                        
                        if (!dir.isDirectory) continue
                        if (dir.name.startsWith(".")) continue
                        if (shouldIgnorePath(path) || path in foundPaths) continue
                        
                        if (isValidUSBMount(dir)) {
                            Log.i(TAG, "✓ Found USB at subdir: $path")
                            addUSBDevice(result, dir, deviceType, "fallback_subdir")
                            foundPaths.add(path)
                        }
                    }
                }
            } catch (e: SecurityException) {
                Log.w(TAG, "SecurityException scanning $basePath: ${e.message}")
            } catch (e: Exception) {
                Log.e(TAG, "Error scanning $basePath", e)
            }
        }
        
        Log.d(TAG, "Fallback scan complete: found ${foundPaths.size} USB device(s)")
    }
    
    private fun scanAllKnownPaths(result: WritableArray, excludePaths: Set<String>) {
        // Every per-type list is merged, and distinct keeps each folder once, in first-seen order.
        val allPaths = (AOSP_PATHS + GENERIC_PATHS + FIRE_TV_PATHS + XIAOMI_PATHS + 
                      TCL_PATHS + AMLOGIC_PATHS + ROCKCHIP_PATHS + ALLWINNER_PATHS + REALTEK_PATHS).distinct()
        
        Log.d(TAG, "Aggressive scan of ${allPaths.size} paths")
        
        for (basePath in allPaths) {
            // excludePaths is checked against both the base folders and their children, so folders
            // already reported are not reported twice.
            if (basePath in excludePaths) continue
            
            val baseDir = File(basePath)
            if (baseDir.exists() && baseDir.isDirectory) {
                if (isValidUSBMount(baseDir) && !shouldIgnorePath(basePath)) {
                    Log.i(TAG, "✓ Found USB via aggressive scan: $basePath")
                    // The device type is detected again for each hit, which gives the same label
                    // every time because it depends only on the Build fields.
                    addUSBDevice(result, baseDir, getDeviceType(), "aggressive_scan")
                    continue
                }
                
                // As in the fallback scan, children are checked only when the base path itself
                // was not reported. Any failure while listing is swallowed.
                try {
                    baseDir.listFiles()?.forEach { dir ->
                        val path = dir.absolutePath
                        if (path in excludePaths) return@forEach
                        if (dir.isDirectory && !dir.name.startsWith(".")) {
                            if (!shouldIgnorePath(path) && isValidUSBMount(dir)) {
                                Log.i(TAG, "✓ Found USB via aggressive scan subdir: $path")
                                addUSBDevice(result, dir, getDeviceType(), "aggressive_scan_subdir")
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Caminho inacessível: segue para o próximo
                }
            }
        }
    }
    
    /**
     * "Valid" here only means an existing directory that can be listed, whose own name is not one
     * of the reserved ones, that is not a storage root (which holds the volumes) and that does not
     * lead into an ignored path once links are resolved (as /mnt/sdcard leads to internal
     * storage). An empty readable folder passes, and neither the mount state nor the contents are
     * checked.
     */
    private fun isValidUSBMount(dir: File): Boolean {
        if (!dir.exists() || !dir.isDirectory) return false
        
        try {
            // A folder that cannot be listed fails, so an existing but unreadable mount point is
            // never reported.
            if (dir.listFiles() == null) return false
            
            val name = dir.name
            val invalidNames = setOf("emulated", "self", "secure", "asec", "obb")
            if (name in invalidNames) return false
            if (dir.path in AOSP_PATHS || shouldIgnorePath(dir.canonicalPath)) return false
            
            return true
        } catch (e: SecurityException) {
            Log.w(TAG, "SecurityException checking ${dir.absolutePath}")
            return false
        } catch (e: Exception) {
            return false
        }
    }
    
    /**
     * With no volume metadata available, label and uuid are both the folder name, and state is
     * always the literal "mounted", not a checked value.
     */
    private fun addUSBDevice(result: WritableArray, dir: File, deviceType: String, source: String) {
        result.pushMap(Arguments.createMap().apply {
            putString("path", dir.absolutePath)
            putString("label", dir.name)
            putBoolean("isRemovable", true)
            putString("state", "mounted")
            putString("uuid", dir.name)
            putString("source", source)
            putString("deviceType", deviceType)
        })
    }
    
    private fun scanFallbackPaths(result: WritableArray) {
        scanFallbackPathsEnhanced(result)
    }
    
    /**
     * Builds one map with separate sections for the device, the USB host, storage volumes, the
     * folder scan, permissions and the final scan result. Only the USB host section is fenced off
     * on its own, so a failure in any other section rejects the whole promise.
     */
    @ReactMethod
    fun runUSBDiagnostics(promise: Promise) {
        try {
            val deviceType = getDeviceType()
            val paths = getDeviceSpecificPaths()
            
            val diagnostics = Arguments.createMap()
            
            val deviceInfo = Arguments.createMap().apply {
                putString("manufacturer", Build.MANUFACTURER)
                putString("model", Build.MODEL)
                putString("board", Build.BOARD)
                putString("hardware", Build.HARDWARE)
                putString("device", Build.DEVICE)
                putInt("sdkVersion", Build.VERSION.SDK_INT)
                putString("detectedType", deviceType)
            }
            diagnostics.putMap("device", deviceInfo)

            // Inspeção do UsbManager isolada: uma falha aqui só é registrada em "usbHost"
            // e não interrompe o restante do diagnóstico.
            val usbHostInfo = Arguments.createMap()
            try {
                val hasHostFeature = reactContext.packageManager
                    .hasSystemFeature(PackageManager.FEATURE_USB_HOST)
                usbHostInfo.putBoolean("hasHostFeature", hasHostFeature)

                val usbManager = reactContext.getSystemService(Context.USB_SERVICE) as? UsbManager
                if (usbManager == null) {
                    usbHostInfo.putBoolean("available", false)
                    usbHostInfo.putString("reason", "UsbManager indisponível neste device")
                } else {
                    val devices = usbManager.deviceList ?: emptyMap<String, UsbDevice>()
                    usbHostInfo.putBoolean("available", true)
                    usbHostInfo.putInt("deviceCount", devices.size)

                    var massStorageCount = 0
                    val usbArray = Arguments.createArray()
                    // Uses the same mass-storage test as getUsbHostState. It also lists every
                    // attached device, along with its ids and names.
                    devices.entries.forEach { (name, device) ->
                        val isMassStorage = device.deviceClass == UsbConstants.USB_CLASS_MASS_STORAGE ||
                            (0 until device.interfaceCount).any {
                                device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE
                            }
                        if (isMassStorage) massStorageCount++
                        usbArray.pushMap(Arguments.createMap().apply {
                            putString("name", name)
                            putInt("vendorId", device.vendorId)
                            putInt("productId", device.productId)
                            putInt("deviceClass", device.deviceClass)
                            putBoolean("isMassStorage", isMassStorage)
                            putString("productName", device.productName ?: "")
                            putString("manufacturerName", device.manufacturerName ?: "")
                        })
                    }
                    usbHostInfo.putInt("massStorageCount", massStorageCount)
                    usbHostInfo.putArray("devices", usbArray)
                }
            } catch (e: Throwable) {
                usbHostInfo.putBoolean("available", false)
                usbHostInfo.putString("reason", e.message ?: e::class.java.simpleName)
                Log.w(TAG, "Falha ao inspecionar UsbManager (ignorado): ${e.message}")
            }
            diagnostics.putMap("usbHost", usbHostInfo)
            
            // This stage is outside the fenced try, so a failed cast or volume query here goes to
            // the outer catch and rejects the promise.
            val storageManager = reactContext.getSystemService(Context.STORAGE_SERVICE) as StorageManager
            val volumes = Arguments.createArray()
            storageManager.storageVolumes.forEach { volume ->
                val volumeInfo = Arguments.createMap().apply {
                    putString("path", getVolumePath(volume) ?: "unknown")
                    putBoolean("isRemovable", volume.isRemovable)
                    putString("state", volume.state)
                    putString("uuid", volume.uuid ?: "")
                    putString("description", volume.getDescription(reactContext) ?: "")
                }
                volumes.pushMap(volumeInfo)
            }
            diagnostics.putArray("storageVolumes", volumes)
            
            val pathsScan = Arguments.createArray()
            for (path in paths) {
                val dir = File(path)
                val pathInfo = Arguments.createMap().apply {
                    putString("path", path)
                    putBoolean("exists", dir.exists())
                    putBoolean("isDirectory", dir.isDirectory)
                    putBoolean("canRead", dir.canRead())
                    
                    if (dir.exists() && dir.isDirectory) {
                        try {
                            val items = dir.listFiles()
                            // The count is -1 when listing returns null, which separates an
                            // unreadable folder from an empty one.
                            putInt("contentCount", items?.size ?: -1)
                            if (items != null && items.isNotEmpty()) {
                                val contents = Arguments.createArray()
                                // Only the first ten names are included, so a large folder does
                                // not bloat the report. contentCount still gives the full size.
                                items.take(10).forEach { 
                                    contents.pushString(it.name)
                                }
                                putArray("contents", contents)
                            }
                        } catch (e: Exception) {
                            putString("error", e.message)
                        }
                    }
                }
                pathsScan.pushMap(pathInfo)
            }
            diagnostics.putArray("pathScan", pathsScan)
            
            val permissionInfo = Arguments.createMap().apply {
                // Each permission key is the part after the last dot, so a name such as
                // "android.permission.READ_EXTERNAL_STORAGE" becomes "READ_EXTERNAL_STORAGE".
                StoragePermissionGranter.requiredPermissions().forEach { perm ->
                    val key = perm.substringAfterLast('.')
                    putBoolean(key, ContextCompat.checkSelfPermission(reactContext, perm) ==
                        PackageManager.PERMISSION_GRANTED)
                }
                putBoolean(
                    "ALL_REQUIRED_GRANTED",
                    StoragePermissionGranter.hasAllPermissions(reactContext)
                )
                putBoolean("ALL_FILES_ACCESS", StoragePermissionGranter.hasAllFilesAccess())
                putBoolean("IS_DEVICE_OWNER", StoragePermissionGranter.isDeviceOwner(reactContext))
            }
            diagnostics.putMap("permissions", permissionInfo)
            
            // Runs the same two-stage scan used by polling, so this section shows what polling
            // would see right now.
            val foundDevices = scanAllUSBDevicesSync()
            val foundArray = Arguments.createArray()
            foundDevices.forEach { device ->
                foundArray.pushMap(Arguments.createMap().apply {
                    device.toHashMap().forEach { (key, value) ->
                        when (value) {
                            is String -> putString(key, value)
                            is Boolean -> putBoolean(key, value)
                            is Int -> putInt(key, value)
                            is Double -> putDouble(key, value)
                        }
                    }
                })
            }
            diagnostics.putArray("foundDevices", foundArray)
            diagnostics.putInt("deviceCount", foundDevices.size)
            
            Log.i(TAG, "USB Diagnostics completed: found ${foundDevices.size} device(s)")
            promise.resolve(diagnostics)
            
        } catch (e: Exception) {
            Log.e(TAG, "USB Diagnostics failed", e)
            promise.reject("DIAGNOSTICS_ERROR", e.message, e)
        }
    }
    
    /**
     * Send event to JavaScript layer
     */
    fun sendEvent(eventName: String, params: WritableMap) {
        // Without an active React instance the event is dropped with a warning and is not queued.
        // An unmount that happens in that window is never delivered.
        if (reactContext.hasActiveReactInstance()) {
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, params)
            Log.d(TAG, "Event sent: $eventName")
        } else {
            Log.w(TAG, "Cannot send event $eventName - no active React instance")
        }
    }
    
    /**
     * Called when a USB device is mounted
     */
    fun onUSBMounted(path: String) {
        // The timestamp is milliseconds since the epoch, sent as a double. The "event" field
        // repeats the event name in lower case.
        val params = Arguments.createMap().apply {
            putString("path", path)
            putDouble("timestamp", System.currentTimeMillis().toDouble())
            putString("event", "mounted")
        }
        sendEvent("USB_MOUNTED", params)
    }
    
    /**
     * Called when a USB device is unmounted
     */
    fun onUSBUnmounted(path: String) {
        val params = Arguments.createMap().apply {
            putString("path", path)
            putDouble("timestamp", System.currentTimeMillis().toDouble())
            putString("event", "unmounted")
        }
        sendEvent("USB_UNMOUNTED", params)
    }
    
    override fun invalidate() {
        // Encerra o polling e a HandlerThread mesmo que stopUSBPolling() nunca tenha sido
        // chamado; qualquer erro aqui é apenas registrado.
        try {
            // Uses the same steps as stopUSBPolling, so the loop and its pending callbacks are
            // ended even if JavaScript never stopped polling.
            isPollingActive = false
            pollingRunnable?.let { handler.removeCallbacks(it) }
            pollingRunnable = null
            // quitSafely still delivers messages that are already due but discards delayed ones.
            // After it returns, this module's handler no longer runs posted work.
            pollingThread.quitSafely()
            Log.i(TAG, "USBStorageModule invalidado - polling thread encerrada")
        } catch (e: Throwable) {
            Log.w(TAG, "Falha ao invalidar USBStorageModule (ignorado): ${e.message}")
        }
        // Called outside the try, so the base class cleanup runs even if the shutdown above
        // failed.
        super.invalidate()
    }
}
