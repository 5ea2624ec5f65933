package com.callafen.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.PixelCopy
import android.view.View
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import java.io.ByteArrayOutputStream

private const val TAG = "PixelCopyScreenshot"

/**
 * Native module para captura de screenshot usando PixelCopy API.
 * 
 * Requer Activity para acessar window e decorView.
 */
class PixelCopyScreenshotModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "PixelCopyScreenshot"
    }

    /**
     * Captura o screenshot usando PixelCopy API.
     * Retorna base64 encoded data.
     * 
     * Nota: runOnUiThread é usado intencionalmente porque PixelCopy e decorView.draw()
     * precisam acessar a View do Android que são acessíveis apenas no UI Thread.
     */
    @ReactMethod
    fun captureScreen(options: ReadableMap?, promise: Promise) {
        val activity = currentActivity
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "Nenhuma activity disponível para captura")
            return
        }

        val format = options?.takeIf { it.hasKey("format") && !it.isNull("format") }?.getString("format") ?: "jpg"
        val quality = options?.takeIf { it.hasKey("quality") && !it.isNull("quality") }?.getInt("quality") ?: 80

        @Suppress("DEPRECATION")
        activity.runOnUiThread {
            try {
                val window = activity.window
                val decorView = window.decorView
                
                val width = decorView.width
                val height = decorView.height

                if (width <= 0 || height <= 0) {
                    promise.reject("INVALID_DIMENSIONS", "View tem dimensões inválidas: ${width}x${height}")
                    return@runOnUiThread
                }

                // Check if the window has a valid backing surface before attempting PixelCopy.
                if (!hasValidSurface(decorView)) {
                    Log.w(TAG, "Window sem backing surface — tentando fallback Canvas")
                    captureWithCanvasFallback(decorView, width, height, format, quality, promise)
                    return@runOnUiThread
                }

                // Safe bitmap allocation with OOM handling
                val bitmap = createBitmapSafe(width, height)
                if (bitmap == null) {
                    promise.reject("OUT_OF_MEMORY", "Memória insuficiente para bitmap ${width}x${height}")
                    return@runOnUiThread
                }

                // Use PixelCopy para capturar a tela
                val handler = Handler(Looper.getMainLooper())
                PixelCopy.request(
                    window,
                    bitmap,
                    { copyResult ->
                        when (copyResult) {
                            PixelCopy.SUCCESS -> {
                                encodeBitmapAndResolve(bitmap, format, quality, promise)
                            }
                            PixelCopy.ERROR_SOURCE_INVALID,
                            PixelCopy.ERROR_SOURCE_NO_DATA -> {
                                // Surface perdida durante captura (transição de tela, pause, etc.)
                                bitmap.recycle()
                                Log.w(TAG, "PixelCopy source error ($copyResult) — tentando fallback Canvas")
                                captureWithCanvasFallback(decorView, width, height, format, quality, promise)
                            }
                            PixelCopy.ERROR_DESTINATION_INVALID -> {
                                // Destino inválido: não tentar canvas fallback
                                bitmap.recycle()
                                promise.reject("PIXEL_COPY_ERROR", "Destino do bitmap inválido")
                            }
                            PixelCopy.ERROR_TIMEOUT -> {
                                // Timeout: rejeitar sem canvas fallback
                                bitmap.recycle()
                                promise.reject("PIXEL_COPY_ERROR", "Timeout na captura")
                            }
                            else -> {
                                // Erro desconhecido: não tentar canvas fallback
                                bitmap.recycle()
                                promise.reject("PIXEL_COPY_ERROR", "Código de erro PixelCopy: $copyResult")
                            }
                        }
                    },
                    handler
                )

            } catch (e: Throwable) {
                val msg = e.message ?: "Erro desconhecido"
                Log.e(TAG, "Erro na captura: $msg", e)
                
                // Se falhou por falta de surface, tentar fallback Canvas como última tentativa
                if (msg.contains("backing surface", ignoreCase = true)) {
                    try {
                        val decorView = activity.window.decorView
                        captureWithCanvasFallback(decorView, decorView.width, decorView.height, format, quality, promise)
                    } catch (e2: Throwable) {
                        promise.reject("CAPTURE_FAILED", "PixelCopy e Canvas fallback falharam: ${e2.message}")
                    }
                } else {
                    promise.reject("CAPTURE_ERROR", "Erro ao capturar tela: $msg")
                }
            }
        }
    }

    /**
     * Verifica se a window tem uma backing surface válida para PixelCopy.
     * Retorna false em transições de pause, background, ou quando a surface foi liberada.
     */
    private fun hasValidSurface(decorView: View): Boolean {
        return try {
            // Check if view is attached to window
            if (!decorView.isAttachedToWindow) return false
            
            // Check visibility — if fully hidden, surface may be released
            if (decorView.windowVisibility != View.VISIBLE) return false
            
            // Check window token — if null, window is being destroyed
            decorView.windowToken != null
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Cria bitmap com tratamento de OOM.
     * Retorna null se não houver memória suficiente.
     */
    private fun createBitmapSafe(width: Int, height: Int): Bitmap? {
        return try {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        } catch (e: OutOfMemoryError) {
            Log.w(TAG, "OOM ao criar bitmap ${width}x${height}, tentando RGB_565")
            // Fallback para config mais leve (metade da memória)
            try {
                Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
            } catch (e2: OutOfMemoryError) {
                Log.e(TAG, "OOM mesmo com RGB_565 para ${width}x${height}")
                null
            }
        }
    }

    /**
     * Fallback usando Canvas quando PixelCopy falha (surface inválida).
     * Menos eficiente mas funciona sem backing surface.
     */
    private fun captureWithCanvasFallback(
        decorView: View,
        width: Int,
        height: Int,
        format: String,
        quality: Int,
        promise: Promise
    ) {
        try {
            val bitmap = createBitmapSafe(width, height)
            if (bitmap == null) {
                promise.reject("OUT_OF_MEMORY", "Memória insuficiente para bitmap ${width}x${height}")
                return
            }
            val canvas = Canvas(bitmap)
            decorView.draw(canvas)
            encodeBitmapAndResolve(bitmap, format, quality, promise)
        } catch (e: Throwable) {
            promise.reject("CANVAS_FALLBACK_FAILED", "Fallback Canvas falhou: ${e.message}")
        }
    }

    /**
     * Codifica o bitmap para base64 e resolve a promise.
     * Centraliza a lógica comum a ambos os caminhos (PixelCopy e Canvas).
     */
    private fun encodeBitmapAndResolve(bitmap: Bitmap, format: String, quality: Int, promise: Promise) {
        try {
            val outputStream = ByteArrayOutputStream()
            val compressFormat = if (format.lowercase() == "png") {
                Bitmap.CompressFormat.PNG
            } else {
                Bitmap.CompressFormat.JPEG
            }
            bitmap.compress(compressFormat, quality, outputStream)
            val byteArray = outputStream.toByteArray()
            val base64 = Base64.encodeToString(byteArray, Base64.NO_WRAP)
            bitmap.recycle()
            promise.resolve(base64)
        } catch (e: Throwable) {
            bitmap.recycle()
            promise.reject("ENCODE_ERROR", "Erro ao codificar imagem: ${e.message}")
        }
    }

    /**
     * Indica que a captura está disponível.
     */
    @ReactMethod
    fun isAvailable(promise: Promise) {
        promise.resolve(true)
    }

    /**
     * Retorna informações do dispositivo para diagnóstico.
     */
    @ReactMethod
    fun getDeviceInfo(promise: Promise) {
        val info = Arguments.createMap()
        info.putInt("apiLevel", android.os.Build.VERSION.SDK_INT)
        info.putInt("minApiRequired", android.os.Build.VERSION_CODES.N)
        info.putBoolean("isSupported", true)
        info.putString("device", android.os.Build.DEVICE)
        info.putString("model", android.os.Build.MODEL)
        info.putString("manufacturer", android.os.Build.MANUFACTURER)
        promise.resolve(info)
    }
}
