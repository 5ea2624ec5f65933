package com.callafen.app.permissions

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.util.Log

import androidx.core.content.ContextCompat

import com.callafen.app.AppDeviceAdminReceiver

/**
 * Auto-concede permissões de leitura de armazenamento ao próprio app quando
 * ele é Device Owner, via `DevicePolicyManager.setPermissionGrantState`,
 * sem depender de diálogo de runtime permission (ex.: em Android TV).
 *
 * Permissões cobertas:
 *  - READ_MEDIA_IMAGES         (Android 13+)
 *  - READ_MEDIA_VIDEO          (Android 13+)
 *  - READ_EXTERNAL_STORAGE     (Android 12 e abaixo)
 *  - WRITE_EXTERNAL_STORAGE    (Android 9 e abaixo)
 */
object StoragePermissionGranter {
    private const val TAG = "StoragePermGranter"

    data class GrantResult(
        val granted: Boolean,
        val method: String,            // "already_granted" | "device_owner_grant" | "device_owner_partial" | "no_device_owner" | "no_dpm"
        val deviceOwner: Boolean,
        val failedPermissions: List<String> = emptyList()
    )

    /**
     * The list depends on the API level: 33+ gives the two media permissions, 29–32 gives
     * READ_EXTERNAL_STORAGE only, and 28 or lower adds WRITE_EXTERNAL_STORAGE.
     */
    fun requiredPermissions(): List<String> = buildList {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(Manifest.permission.READ_MEDIA_IMAGES)
            add(Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        // WRITE_EXTERNAL_STORAGE só é pedida até Android 9 (API 28).
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    fun hasAllPermissions(context: Context): Boolean {
        return requiredPermissions().all { perm ->
            ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun hasAllFilesAccess(): Boolean {
        // The SDK check short-circuits first because isExternalStorageManager does not exist below
        // API 30.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()
    }

    /**
     * Any throwable counts as not being Device Owner, so a failing check leads ensureGranted to
     * "no_device_owner".
     */
    fun isDeviceOwner(context: Context): Boolean = try {
        val dpm = dpm(context)
        dpm != null && dpm.isDeviceOwnerApp(context.packageName)
    } catch (e: Throwable) {
        Log.w(TAG, "isDeviceOwner check falhou: ${e.message}"); false
    }

    /**
     * Tenta conceder todas as permissões de storage ao próprio app. Idempotente
     * — se já estiver concedido, retorna direto.
     *
     * Caso não seja Device Owner, retorna granted=false com method=no_device_owner
     * e o caller deve apresentar UI de recuperação.
     */
    fun ensureGranted(context: Context): GrantResult {
        if (hasAllPermissions(context)) {
            return GrantResult(true, "already_granted", isDeviceOwner(context))
        }
        if (!isDeviceOwner(context)) {
            Log.w(TAG, "Sem Device Owner — não é possível auto-conceder storage em Android TV")
            return GrantResult(false, "no_device_owner", deviceOwner = false)
        }
        // This path is reached only when the service lookup returns null after the owner check
        // passed.
        val dpm = dpm(context) ?: return GrantResult(false, "no_dpm", deviceOwner = true)
        val admin = ComponentName(context, AppDeviceAdminReceiver::class.java)
        val failed = mutableListOf<String>()

        // Each permission is tried on its own; a refusal or exception on one is recorded in failed
        // and the loop carries on with the rest.
        for (perm in requiredPermissions()) {
            try {
                val ok = dpm.setPermissionGrantState(
                    admin,
                    context.packageName,
                    perm,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
                )
                if (ok) {
                    Log.i(TAG, "✓ auto-concedida: $perm")
                } else {
                    failed.add(perm); Log.w(TAG, "✗ setPermissionGrantState recusou: $perm")
                }
            } catch (t: Throwable) {
                failed.add(perm); Log.w(TAG, "✗ erro concedendo $perm: ${t.message}")
            }
        }
        // Granted comes from re-reading the real permission state, not from the failed list, so a
        // grant the call reported as successful but that did not take effect still yields
        // "device_owner_partial".
        val finalCheck = hasAllPermissions(context)
        Log.i(TAG, "ensureGranted → granted=$finalCheck, falhas=${failed.size}")
        return GrantResult(
            granted = finalCheck,
            method = if (finalCheck) "device_owner_grant" else "device_owner_partial",
            deviceOwner = true,
            failedPermissions = failed
        )
    }

    private fun dpm(context: Context): DevicePolicyManager? =
        context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
}
