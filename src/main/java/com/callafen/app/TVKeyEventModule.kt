package com.callafen.app

import android.util.Log
import android.view.KeyEvent
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * ============================================================================
 * TV KEY EVENT MODULE - BLOQUEIO NATIVO DE TECLAS
 * ============================================================================
 * 
 * Recebe eventos de teclas no nível Android, repassa cada um ao JavaScript
 * e permite bloquear teclas específicas.
 * 
 * Uso no JavaScript:
 * ```javascript
 * import { NativeModules, NativeEventEmitter } from 'react-native';
 * 
 * const { TVKeyEventModule } = NativeModules;
 * const keyEventEmitter = new NativeEventEmitter(TVKeyEventModule);
 * 
 * // Habilitar bloqueio
 * await TVKeyEventModule.enableBlocking();
 * 
 * // Bloquear tecla específica
 * await TVKeyEventModule.blockKey('KEYCODE_SETTINGS');
 * 
 * // Bloquear configurações do sistema
 * await TVKeyEventModule.blockSystemSettings();
 * 
 * // Escutar eventos de tecla
 * keyEventEmitter.addListener('onTVKeyEvent', (event) => {
 *   console.log('Key pressed:', event.keyName, 'Blocked:', event.isBlocked);
 * });
 * ```
 * 
 * ============================================================================
 */
class TVKeyEventModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        const val MODULE_NAME = "TVKeyEventModule"
        const val EVENT_NAME = "onTVKeyEvent"
        private const val TAG = "TVKeyEventModule"
        
        // Instância estática (a última criada)
        @Volatile
        private var instance: TVKeyEventModule? = null
        
        /**
         * This returns the most recently constructed module, or null before any is constructed.
         */
        fun getInstance(): TVKeyEventModule? = instance
        
        // Mapeamento de teclas conhecidas
        private val KEY_NAMES = mapOf(
            // Teclas de bloqueio principais
            KeyEvent.KEYCODE_SETTINGS to "settings",
            KeyEvent.KEYCODE_TV_INPUT to "tv_input",
            KeyEvent.KEYCODE_HOME to "home",
            KeyEvent.KEYCODE_MENU to "menu",
            KeyEvent.KEYCODE_BACK to "back",
            
            // Navegação
            KeyEvent.KEYCODE_DPAD_UP to "up",
            KeyEvent.KEYCODE_DPAD_DOWN to "down",
            KeyEvent.KEYCODE_DPAD_LEFT to "left",
            KeyEvent.KEYCODE_DPAD_RIGHT to "right",
            KeyEvent.KEYCODE_DPAD_CENTER to "select",
            KeyEvent.KEYCODE_ENTER to "select",
            
            // Mídia
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE to "playPause",
            KeyEvent.KEYCODE_MEDIA_PLAY to "play",
            KeyEvent.KEYCODE_MEDIA_PAUSE to "pause",
            KeyEvent.KEYCODE_MEDIA_STOP to "stop",
            KeyEvent.KEYCODE_MEDIA_NEXT to "next",
            KeyEvent.KEYCODE_MEDIA_PREVIOUS to "previous",
            
            // Funções especiais
            KeyEvent.KEYCODE_GUIDE to "guide",
            KeyEvent.KEYCODE_INFO to "info",
            KeyEvent.KEYCODE_POWER to "power",
            KeyEvent.KEYCODE_TV to "tv",
            KeyEvent.KEYCODE_TV_POWER to "tv_power",
            KeyEvent.KEYCODE_CHANNEL_UP to "channel_up",
            KeyEvent.KEYCODE_CHANNEL_DOWN to "channel_down",
            
            // Volume
            KeyEvent.KEYCODE_VOLUME_UP to "volume_up",
            KeyEvent.KEYCODE_VOLUME_DOWN to "volume_down",
            KeyEvent.KEYCODE_VOLUME_MUTE to "mute"
        )
    }

    private var comboPreProcessor: ((Int, Int) -> Boolean)? = null

    // Flag para habilitar/desabilitar o bloqueio
    private var isBlockingEnabled = false

    // Set de teclas bloqueadas
    private val blockedKeyCodes = mutableSetOf<Int>()

    private var allowCombosWhenBlocked = true

    /**
     * Processa um evento de tecla: repassa ao JS e informa se deve ser consumido.
     */
    fun processKeyEvent(keyCode: Int, action: Int): Boolean {
        // Codes not in KEY_NAMES are named by number. For example, 999 becomes "unknown_999".
        val keyName = KEY_NAMES[keyCode] ?: "unknown_$keyCode"
        // Any action other than ACTION_DOWN is reported as "up".
        val actionName = if (action == KeyEvent.ACTION_DOWN) "down" else "up"

        Log.d(TAG, "Processing key event: keyCode=$keyCode ($keyName), action=$actionName")

        // Todo evento (DOWN e UP, bloqueado ou não) é enviado ao JS
        sendKeyEventToJS(keyCode, action, keyName)
        
        // Se bloqueio está habilitado, verifica se a tecla está bloqueada
        if (isBlockingEnabled) {
            if (blockedKeyCodes.contains(keyCode)) {
                Log.i(TAG, "Key BLOCKED: $keyName (keyCode=$keyCode)")
                // Both DOWN and UP are consumed, but only while blocking is enabled and the code
                // is in the set.
                return true
            } else {
                Log.d(TAG, "Key ALLOWED: $keyName")
            }
        } else {
            Log.d(TAG, "Blocking disabled, allowing key: $keyName")
        }
        
        // Não consome o evento
        return false
    }

    /**
     * Envia o evento de tecla diretamente para o React Native
     */
    private fun sendKeyEventToJS(keyCode: Int, action: Int, keyName: String) {
        val params = Arguments.createMap().apply {
            putInt("keyCode", keyCode)
            putString("keyName", keyName)
            putString("action", if (action == KeyEvent.ACTION_DOWN) "down" else "up")
            // This uses the same test as processKeyEvent, so the isBlocked flag that JS sees
            // matches whether the event is consumed.
            putBoolean("isBlocked", blockedKeyCodes.contains(keyCode) && isBlockingEnabled)
            putDouble("timestamp", System.currentTimeMillis().toDouble())
        }
        
        // Any failure to emit is only logged, so the caller still gets the blocking decision.
        try {
            reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(EVENT_NAME, params)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to emit event to JS: ${e.message}")
        }
    }

    override fun getName(): String = MODULE_NAME

    /**
     * Each construction replaces the static instance, so the last module created wins.
     */
    init {
        // Armazena a instância estática
        instance = this
        Log.i(TAG, "TVKeyEventModule initialized")
    }

    // ========================================
    // MÉTODOS DE CONTROLE DE BLOQUEIO
    // ========================================

    /**
     * Habilita o bloqueio de teclas
     */
    @ReactMethod
    fun enableBlocking(promise: Promise) {
        isBlockingEnabled = true
        Log.i(TAG, "Key blocking ENABLED")
        promise.resolve(true)
    }

    /**
     * Desabilita o bloqueio de teclas
     */
    @ReactMethod
    fun disableBlocking(promise: Promise) {
        isBlockingEnabled = false
        Log.i(TAG, "Key blocking DISABLED")
        promise.resolve(true)
    }

    /**
     * Verifica se o bloqueio está habilitado
     */
    @ReactMethod
    fun isBlockingEnabled(promise: Promise) {
        promise.resolve(isBlockingEnabled)
    }

    /**
     * Bloqueia uma tecla específica (por nome ou código)
     */
    @ReactMethod
    fun blockKey(keyCodeOrName: String, promise: Promise) {
        // Numeric text is tried first, so "23" is used directly as the key code. Otherwise names
        // are compared in lowercase: "SETTINGS" gives KEYCODE_SETTINGS. KEY_NAMES keeps its
        // insertion order, so "select" resolves to KEYCODE_DPAD_CENTER, not KEYCODE_ENTER.
        val keyCode = resolveKeyCode(keyCodeOrName)
        if (keyCode != null) {
            // Adding a key twice changes nothing. Blocking only takes effect after enableBlocking
            // or blockSystemSettings.
            blockedKeyCodes.add(keyCode)
            Log.i(TAG, "Key added to block list: $keyCodeOrName (keyCode=$keyCode)")
            promise.resolve(true)
        } else {
            promise.reject("INVALID_KEY", "Unknown key: $keyCodeOrName")
        }
    }

    /**
     * Desbloqueia uma tecla específica
     */
    @ReactMethod
    fun unblockKey(keyCodeOrName: String, promise: Promise) {
        val keyCode = resolveKeyCode(keyCodeOrName)
        if (keyCode != null) {
            // Removing a key that is not in the set still resolves true.
            blockedKeyCodes.remove(keyCode)
            Log.i(TAG, "Key removed from block list: $keyCodeOrName (keyCode=$keyCode)")
            promise.resolve(true)
        } else {
            promise.reject("INVALID_KEY", "Unknown key: $keyCodeOrName")
        }
    }

    /**
     * Bloqueia as teclas de configurações do sistema e habilita o bloqueio
     */
    @ReactMethod
    fun blockSystemSettings(promise: Promise) {
        blockedKeyCodes.add(KeyEvent.KEYCODE_SETTINGS)
        blockedKeyCodes.add(KeyEvent.KEYCODE_TV_INPUT)
        blockedKeyCodes.add(KeyEvent.KEYCODE_GUIDE)
        // Unlike blockKey, this also turns blocking on.
        isBlockingEnabled = true
        Log.i(TAG, "System settings keys blocked: SETTINGS, TV_INPUT, GUIDE")
        promise.resolve(true)
    }

    /**
     * Desbloqueia as teclas de configurações do sistema
     */
    @ReactMethod
    fun unblockSystemSettings(promise: Promise) {
        // This does not turn blocking off. It also removes these three keys even if they were
        // added through blockKey.
        blockedKeyCodes.remove(KeyEvent.KEYCODE_SETTINGS)
        blockedKeyCodes.remove(KeyEvent.KEYCODE_TV_INPUT)
        blockedKeyCodes.remove(KeyEvent.KEYCODE_GUIDE)
        Log.i(TAG, "System settings keys unblocked")
        promise.resolve(true)
    }

    /**
     * Limpa todas as teclas bloqueadas
     */
    @ReactMethod
    fun clearBlockedKeys(promise: Promise) {
        // This does not change isBlockingEnabled, so nothing is consumed until keys are blocked
        // again.
        blockedKeyCodes.clear()
        Log.i(TAG, "All blocked keys cleared")
        promise.resolve(true)
    }

    /**
     * Obtém a lista de teclas bloqueadas
     */
    @ReactMethod
    fun getBlockedKeys(promise: Promise) {
        val blockedKeys = Arguments.createArray()
        // mutableSetOf keeps insertion order, so the list comes back in the order the keys were
        // blocked.
        for (keyCode in blockedKeyCodes) {
            val keyName = KEY_NAMES[keyCode] ?: "unknown_$keyCode"
            val keyInfo = Arguments.createMap().apply {
                putInt("keyCode", keyCode)
                putString("keyName", keyName)
            }
            blockedKeys.pushMap(keyInfo)
        }
        promise.resolve(blockedKeys)
    }

    /**
     * Obtém a lista de teclas conhecidas
     */
    @ReactMethod
    fun getKnownKeys(promise: Promise) {
        val knownKeys = Arguments.createArray()
        // Both KEYCODE_DPAD_CENTER and KEYCODE_ENTER appear here, each named "select".
        for ((keyCode, keyName) in KEY_NAMES) {
            val keyInfo = Arguments.createMap().apply {
                putInt("keyCode", keyCode)
                putString("keyName", keyName)
                putBoolean("isBlocked", blockedKeyCodes.contains(keyCode))
            }
            knownKeys.pushMap(keyInfo)
        }
        promise.resolve(knownKeys)
    }

    /**
     * Resolve o keyCode a partir de um nome ou código
     */
    private fun resolveKeyCode(keyCodeOrName: String): Int? {
        // Tenta interpretar como código numérico
        keyCodeOrName.toIntOrNull()?.let { return it }
        
        // Tenta resolver por nome
        val lowerName = keyCodeOrName.lowercase()
        
        // Primeiro tenta no mapa de nomes conhecidos
        KEY_NAMES.entries.find { it.value == lowerName }?.let { return it.key }
        
        // Apelidos exatos, incluindo nomes como "KEYCODE_SETTINGS"
        return when (lowerName) {
            "settings", "keycode_settings" -> KeyEvent.KEYCODE_SETTINGS
            "tv_input", "input", "source" -> KeyEvent.KEYCODE_TV_INPUT
            "home", "keycode_home" -> KeyEvent.KEYCODE_HOME
            "menu", "keycode_menu" -> KeyEvent.KEYCODE_MENU
            "back", "keycode_back" -> KeyEvent.KEYCODE_BACK
            "guide", "epg" -> KeyEvent.KEYCODE_GUIDE
            "info" -> KeyEvent.KEYCODE_INFO
            "power" -> KeyEvent.KEYCODE_POWER
            "up", "dpad_up" -> KeyEvent.KEYCODE_DPAD_UP
            "down", "dpad_down" -> KeyEvent.KEYCODE_DPAD_DOWN
            "left", "dpad_left" -> KeyEvent.KEYCODE_DPAD_LEFT
            "right", "dpad_right" -> KeyEvent.KEYCODE_DPAD_RIGHT
            "select", "enter", "center", "dpad_center" -> KeyEvent.KEYCODE_DPAD_CENTER
            "playpause", "play_pause" -> KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
            else -> null
        }
    }

    // ========================================
    // EVENTOS
    // ========================================
    
    @ReactMethod
    fun addListener(eventName: String) {
        // NativeEventEmitter on the JS side expects addListener and removeListeners to exist.
        // Events are emitted whether or not any listener is registered.
        Log.d(TAG, "Listener added for: $eventName")
    }
    
    @ReactMethod
    fun removeListeners(count: Int) {
        Log.d(TAG, "Listeners removed: $count")
    }
}
