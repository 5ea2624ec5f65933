/*
 * Runs a small HTTP server on a random LAN port so a phone on the same network can send one file
 * to the device, and reports the results to JS. start resolves a site-local IPv4 address, opens
 * the socket and hands it to a daemon thread that serves one connection at a time. Each request
 * head is parsed by hand and routed to the page, the auth handshake or the upload handler. /auth
 * blocks that thread until JS answers through resolveAuth or ten seconds pass, and on success
 * records the caller's address. /upload is accepted only while JS keeps the window open and the
 * sender matches that address, and a complete body closes both.
 */
package com.callafen.app.upload

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * LocalUploadServer
 *
 * Servidor HTTP local mínimo (java.net.ServerSocket) que a TV ativa
 * quando um upload local é solicitado. Serve três rotas:
 * - GET /  → página HTML de envio (gerada pelo JS, passada via setPageHtml)
 * - POST /auth → recebe o código e aguarda o JS validar (evento "localUploadAuthAttempt")
 * - POST /upload → recebe o arquivo, grava em armazenamento interno e
 *   emite o evento "localUploadReceived" para o JS.
 *
 * Segurança:
 * - Sempre em http://IP:PORTA local
 * - 1 upload por autorização
 * - O arquivo é gravado em buffer de 64 KB no diretório privado do app
 *   (filesDir/local_media).
 */
class LocalUploadServerModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * The two event names are the strings JS receives through the device event emitter in emit.
     */
    companion object {
        private const val TAG = "LocalUploadServer"
        private const val NAME = "LocalUploadServer"
        private const val EVENT_RECEIVED = "localUploadReceived"
        private const val EVENT_AUTH = "localUploadAuthAttempt"

        /**
         * Teto padrão do corpo: 500 MiB. O valor pode vir do JS via
         * [setMaxUploadBytes]; este fallback evita upload sem limite se o
         * cliente não configurar.
         */
        private const val FALLBACK_MAX_BODY_BYTES = 500L * 1024L * 1024L
        /**
         * Applied as the read timeout of each accepted socket, so a stalled client makes a read
         * throw after 30 s and frees the single serving thread.
         */
        private const val SOCKET_TIMEOUT_MS = 30_000 // 30s por conexão
        /**
         * Caps the request line plus headers read in parseRequestHead; once 8192 chars are read
         * the loop stops and whatever was read is parsed anyway.
         */
        private const val MAX_HEADER_BYTES = 8 * 1024
    }

    override fun getName() = NAME

    /**
     * getAndSet in shutdown makes a second stop a no-op, and the accept loop checks this flag on
     * each pass.
     */
    private val running = AtomicBoolean(false)
    /**
     * Written by the bridge thread in start and shutdown; the accept thread works on its own
     * reference passed at start.
     */
    private var serverSocket: ServerSocket? = null
    /**
     * Null until setPageHtml is called, in which case GET / serves a fallback heading.
     */
    @Volatile private var pendingPageHtml: String? = null

    /** Teto de tamanho do corpo, atualizado pelo JS quando necessário. */
    @Volatile private var maxBodyBytes: Long = FALLBACK_MAX_BODY_BYTES

    /**
     * Called for each upload; the mkdirs result is ignored, so if the directory cannot be made the
     * FileOutputStream throws and handleUpload answers 500.
     */
    private fun uploadDir(): File {
        val dir = File(reactContext.filesDir, "local_media")
        dir.mkdirs()
        return dir
    }

    /**
     * Janela de upload autorizada (definida por JS).
     * Garante 1 upload por autorização: consumida pela rota /upload.
     */
    @Volatile private var uploadAuthorized: Boolean = false

    /** Endereço do cliente cujo /auth foi aceito; só ele pode enviar em /upload. */
    @Volatile private var authorizedClient: InetAddress? = null

    /** Endereço do cliente em atendimento (um cliente por vez). */
    @Volatile private var currentClient: InetAddress? = null

    @ReactMethod
    fun isSupported(promise: Promise) {
        // Resolves true unconditionally, with no capability check.
        promise.resolve(true)
    }

    @ReactMethod
    fun start(promise: Promise) {
        if (running.get()) {
            promise.reject("ALREADY_RUNNING", "Servidor já está no ar")
            return
        }
        // The address is resolved before any socket is opened, so with no network nothing is bound
        // and the promise is rejected.
        val ip = resolveLocalIpAddress()
        if (ip == null) {
            promise.reject("NO_NETWORK", "Sem endereço IP local — conecte a TV à rede")
            return
        }
        try {
            // Port 0 lets the system pick a free port; the actual number is read back from
            // localPort and returned to JS with the host.
            val socket = ServerSocket(0)
            serverSocket = socket
            running.set(true)
            uploadAuthorized = false
            authorizedClient = null
            // A daemon thread does not keep the process alive; closing this socket in shutdown
            // makes accept throw and the loop end.
            thread(name = "local-upload-server", start = true, isDaemon = true) {
                acceptLoop(socket)
            }
            Log.i(TAG, "Servidor no ar em $ip:${socket.localPort}")
            val result = Arguments.createMap()
            result.putString("host", ip)
            result.putInt("port", socket.localPort)
            promise.resolve(result)
        } catch (e: Exception) {
            // State is reset so a later start can try again.
            running.set(false)
            serverSocket = null
            Log.e(TAG, "Falha ao subir servidor", e)
            promise.reject("START_FAILED", e.message, e)
        }
    }

    @ReactMethod
    fun stop(promise: Promise) {
        shutdown()
        promise.resolve(true)
    }

    @ReactMethod
    fun isRunning(promise: Promise) {
        promise.resolve(running.get())
    }

    @ReactMethod
    fun setUploadAuthorized(authorized: Boolean, promise: Promise) {
        // Opening the window alone is not enough: /upload also needs authorizedClient set by a
        // successful /auth.
        uploadAuthorized = authorized
        Log.i(TAG, "Janela de upload: $authorized")
        promise.resolve(true)
    }

    private fun shutdown() {
        // Only the first caller after a start clears the state and closes the socket.
        if (!running.getAndSet(false)) return
        uploadAuthorized = false
        authorizedClient = null
        try {
            // Closing unblocks accept with an exception; since running is already false,
            // acceptLoop does not log it.
            serverSocket?.close()
        } catch (e: Exception) {
            Log.w(TAG, "Erro ao fechar socket: ${e.message}")
        }
        serverSocket = null
        Log.i(TAG, "Servidor desligado")
    }

    /**
     * React Native calls this when the module is torn down; stopping here releases the port.
     */
    override fun invalidate() {
        shutdown()
        super.invalidate()
    }

    // ============================================================
    // Loop de accept (um cliente por vez)
    // ============================================================

    private fun acceptLoop(socket: ServerSocket) {
        // handleClient runs inline, so a second connection waits in the backlog until the current
        // one is fully answered.
        while (running.get() && !socket.isClosed) {
            try {
                val client = socket.accept()
                client.soTimeout = SOCKET_TIMEOUT_MS
                handleClient(client)
            } catch (e: Exception) {
                if (running.get()) {
                    Log.w(TAG, "Erro no accept: ${e.message}")
                }
            }
        }
    }

    private fun handleClient(client: Socket) {
        // use closes the socket after each request, which matches the Connection: close header
        // sent in respond.
        client.use { sock ->
            try {
                // Only this thread serves clients, one at a time, so handleAuth and handleUpload
                // can compare against this peer address.
                currentClient = sock.inetAddress
                val input = sock.getInputStream()
                val output = BufferedOutputStream(sock.getOutputStream())

                // A stream that ends before any request line, or a line with fewer than two parts,
                // gets 400.
                val request = parseRequestHead(input) ?: run {
                    respond(output, 400, "text/plain", "Bad Request".toByteArray())
                    return
                }

                when {
                    // Routes match exact method and path (query already stripped); anything else
                    // gets 404.
                    request.method == "GET" && request.path == "/" -> {
                        serveUploadPage(output)
                    }
                    request.method == "POST" && request.path == "/auth" -> {
                        handleAuth(input, request, output)
                    }
                    request.method == "POST" && request.path == "/upload" -> {
                        handleUpload(input, request, output)
                    }
                    else -> {
                        respond(output, 404, "text/plain", "Not Found".toByteArray())
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Erro ao atender cliente: ${e.message}")
            }
        }
    }

    /**
     * Holds only the head; the body is left unread in the socket stream for the route handler.
     */
    private data class HttpRequest(
        val method: String,
        val path: String,
        val headers: Map<String, String>,
    ) {
        /**
         * A missing or non-numeric Content-Length becomes 0, so /auth reads nothing and /upload
         * answers 413.
         */
        val contentLength: Long
            get() = headers["content-length"]?.toLongOrNull() ?: 0L
    }

    /**
     * Reads one byte at a time so it never consumes past the blank line; a buffered reader could
     * swallow body bytes that handleUpload reads from the same stream. Each byte maps to the char
     * of the same code.
     */
    private fun parseRequestHead(input: InputStream): HttpRequest? {
        val sb = StringBuilder()
        // Quebras de linha seguidas (ignorando '\r'); duas encerram o cabeçalho.
        var newlineCount = 0
        // For "GET / HTTP/1.1\r\nHost: x\r\n\r\n" the counter hits 1, is reset by 'H', hits 1
        // again, ignores the '\r' and reaches 2 at the last '\n', which ends the head.
        while (sb.length < MAX_HEADER_BYTES) {
            val c = input.read()
            if (c == -1) return null
            val ch = c.toChar()
            sb.append(ch)
            when (ch) {
                '\n' -> {
                    newlineCount++
                    if (newlineCount == 2) break
                }
                '\r' -> {}
                else -> newlineCount = 0
            }
        }
        // Both CRLF and LF endings are split, and blank lines are dropped.
        val lines = sb.toString().split("\r\n", "\n").filter { it.isNotEmpty() }
        if (lines.isEmpty()) return null
        // "GET /a?x=1 HTTP/1.1" gives method GET and path /a; the version part is not checked.
        val requestLine = lines[0].split(" ")
        if (requestLine.size < 2) return null
        // Names are trimmed and lowercased; lines with no colon or a leading colon are dropped,
        // and for duplicate names the last one wins in toMap.
        val headers = lines.drop(1).mapNotNull { line ->
            val idx = line.indexOf(':')
            if (idx <= 0) null else line.substring(0, idx).trim().lowercase() to line.substring(idx + 1).trim()
        }.toMap()
        return HttpRequest(
            method = requestLine[0].uppercase(),
            path = requestLine[1].substringBefore('?'),
            headers = headers,
        )
    }

    // ============================================================
    // GET / — página HTML servida ao celular do operador.
    // O JS injeta o HTML completo via setPageHtml.
    // ============================================================

    private fun serveUploadPage(output: BufferedOutputStream) {
        val html = pendingPageHtml ?: "<h1>Indisponível</h1>"
        val body = html.toByteArray(Charsets.UTF_8)
        respond(output, 200, "text/html; charset=utf-8", body)
    }

    @ReactMethod
    fun setPageHtml(html: String, promise: Promise) {
        pendingPageHtml = html
        promise.resolve(true)
    }

    @ReactMethod
    fun setMaxUploadBytes(bytes: Double, promise: Promise) {
        // JS numbers arrive as Double; toLong drops the fraction, so 1.5e9 gives 1500000000 and
        // NaN gives 0, which is rejected.
        val limit = bytes.toLong()
        if (limit <= 0L) {
            promise.reject("INVALID_LIMIT", "Teto deve ser positivo")
            return
        }
        maxBodyBytes = limit
        Log.i(TAG, "Teto de upload definido pelo JS: $limit bytes")
        promise.resolve(true)
    }

    // ============================================================
    // POST /auth — recebe o código e aguarda o JS validar.
    // ============================================================

    private fun handleAuth(
        input: InputStream,
        request: HttpRequest,
        output: BufferedOutputStream,
    ) {
        // toInt keeps the low 32 bits and the result is clamped to 0..512, so at most 512 bytes
        // are read and any further body bytes are left unread.
        val len = request.contentLength.toInt().coerceIn(0, 512)
        val buf = ByteArray(len)
        var read = 0
        // read may return fewer bytes than asked; the loop stops early at end of stream, so raw
        // can be shorter than declared.
        while (read < len) {
            val n = input.read(buf, read, len - read)
            if (n <= 0) break
            read += n
        }
        val raw = String(buf, 0, read, Charsets.UTF_8)
        // Pulls the code from a JSON-like body with a regex rather than a parser: {"code": "1234"}
        // gives 1234, and no match sends an empty code to JS anyway.
        val match = Regex("\"code\"\\s*:\\s*\"([^\"]{0,32})\"").find(raw)
        val code = match?.groupValues?.get(1) ?: ""

        // Cria o ticket: o JS resolve assim que validar (ou expira em 10s).
        val ticket = System.nanoTime().toString()
        val latch = CountDownLatch(1)
        // Registered before emitting so that a fast resolveAuth already finds the entry.
        pendingAuth[ticket] = AuthPending(latch)

        val params = Arguments.createMap()
        params.putString("ticket", ticket)
        params.putString("code", code)
        emit(EVENT_AUTH, params)

        // This blocks the only serving thread for up to 10 s, so other connections wait meanwhile.
        val completed = latch.await(10, TimeUnit.SECONDS)
        // Removed in every case, so a resolveAuth that arrives after the timeout finds nothing and
        // is ignored.
        val pending = pendingAuth.remove(ticket)

        if (!completed || pending == null) {
            val body = "{\"ok\":false,\"reason\":\"timeout\"}".toByteArray()
            respond(output, 503, "application/json", body)
            return
        }

        // reason is added only when JS passed one; attemptsLeft is sent back exactly as JS gave
        // it.
        val reasonField =
            if (pending.reason != null) ",\"reason\":\"${pending.reason}\"" else ""
        val okStr = if (pending.ok) "true" else "false"
        val body = "{\"ok\":$okStr,\"attemptsLeft\":${pending.attemptsLeft}$reasonField}"
            .toByteArray()
        val status = if (pending.ok) 200 else 401
        if (pending.ok) {
            // Success binds later uploads to this peer address but does not open the window; JS
            // still has to call setUploadAuthorized(true).
            authorizedClient = currentClient
        }
        respond(output, status, "application/json", body)
    }

    /**
     * Concurrent because the server thread inserts and removes tickets while the bridge thread
     * reads them in resolveAuth.
     */
    private val pendingAuth = ConcurrentHashMap<String, AuthPending>()

    /**
     * Fields are written on the bridge thread before countDown and read on the server thread after
     * await returns.
     */
    private class AuthPending(val latch: CountDownLatch) {
        @Volatile var ok = false
        @Volatile var attemptsLeft = 0
        @Volatile var reason: String? = null
    }

    /** JS chama após validar o código: encerra o /auth que estava aguardando. */
    @ReactMethod
    fun resolveAuth(
        ticket: String,
        ok: Boolean,
        attemptsLeft: Int,
        reason: String?,
        promise: Promise,
    ) {
        // An unknown or expired ticket is ignored, and the promise still resolves true.
        val pending = pendingAuth[ticket]
        if (pending != null) {
            pending.ok = ok
            pending.attemptsLeft = attemptsLeft
            pending.reason = reason
            pending.latch.countDown()
        }
        promise.resolve(true)
    }

    // ============================================================
    // POST /upload — recebe o arquivo em streaming (body cru, não
    // multipart), grava em arquivo temporário e emite o caminho para o JS.
    // ============================================================

    private fun handleUpload(
        input: InputStream,
        request: HttpRequest,
        output: BufferedOutputStream,
    ) {
        // authorizedClient is read once so the check and the comparison see the same value; all
        // three conditions must hold.
        val allowedClient = authorizedClient
        if (!uploadAuthorized || allowedClient == null || allowedClient != currentClient) {
            val body = "{\"error\":\"Não autorizado\"}".toByteArray()
            respond(output, 403, "application/json", body)
            return
        }
        val contentLength = request.contentLength
        // Checked against the declared length before anything is written; with the default cap,
        // 524288001 bytes gets 413.
        if (contentLength <= 0 || contentLength > maxBodyBytes) {
            val body = "{\"error\":\"Arquivo inválido ou muito grande\"}".toByteArray()
            respond(output, 413, "application/json", body)
            return
        }

        val tmpFile = File(uploadDir(), "incoming_${System.currentTimeMillis()}.tmp")

        var written = 0L

        try {
            BufferedOutputStream(FileOutputStream(tmpFile), 8 * 1024).use { out ->
                val buf = ByteArray(64 * 1024)
                while (written < contentLength) {
                    // Reads never go past the declared length; a 100000-byte body is read as 65536
                    // and then 34464 bytes.
                    val toRead = minOf(buf.size.toLong(), contentLength - written).toInt()
                    val n = input.read(buf, 0, toRead)
                    if (n <= 0) break
                    written += n
                    // Reads are bounded by a length that passed the cap check, so this trips only
                    // if setMaxUploadBytes lowers the cap during the transfer.
                    if (written > maxBodyBytes) {
                        throw IllegalStateException("Corpo excedeu o teto")
                    }
                    out.write(buf, 0, n)
                }
            }
        } catch (e: Exception) {
            // The partial file is deleted on any read or write failure, including a socket
            // timeout.
            tmpFile.delete()
            Log.w(TAG, "Falha ao gravar upload: ${e.message}")
            val body = "{\"error\":\"Falha ao gravar\"}".toByteArray()
            respond(output, 500, "application/json", body)
            return
        }
        // A client that closes early leaves written short; the file is deleted and 400 is
        // returned.
        if (written != contentLength) {
            tmpFile.delete()
            val body = "{\"error\":\"Envio incompleto\"}".toByteArray()
            respond(output, 400, "application/json", body)
            return
        }

        // 1 upload por autorização: consome aqui.
        uploadAuthorized = false
        authorizedClient = null

        val params = Arguments.createMap()
        // After the event the module no longer touches the file; what happens to it next is up to
        // JS.
        params.putString("tempPath", tmpFile.absolutePath)
        // Metadados descritivos declarados pelo celular; não autorizam nada.
        params.putString("declaredType", request.headers["x-file-type"] ?: "")
        params.putString("declaredName", request.headers["x-file-name"] ?: "")
        // Sent as a Double because JS numbers are doubles.
        params.putDouble("size", written.toDouble())
        emit(EVENT_RECEIVED, params)

        val body = "{\"ok\":true}".toByteArray()
        respond(output, 200, "application/json", body)
    }

    // ============================================================
    // Helpers
    // ============================================================

    private fun respond(
        out: BufferedOutputStream,
        status: Int,
        contentType: String,
        body: ByteArray,
    ) {
        // Any status not listed gets the phrase "Error".
        val reason = when (status) {
            200 -> "OK"
            400 -> "Bad Request"
            401 -> "Unauthorized"
            403 -> "Forbidden"
            404 -> "Not Found"
            413 -> "Payload Too Large"
            500 -> "Internal Server Error"
            503 -> "Service Unavailable"
            else -> "Error"
        }
        // Content-Length comes from the byte count, not the string length, so multibyte UTF-8
        // bodies are framed correctly.
        val head = buildString {
            append("HTTP/1.1 ").append(status).append(" ").append(reason).append("\r\n")
            append("Content-Type: ").append(contentType).append("\r\n")
            append("Content-Length: ").append(body.size).append("\r\n")
            append("Cache-Control: no-store\r\n")
            append("X-Content-Type-Options: nosniff\r\n")
            append("Connection: close\r\n")
            append("\r\n")
        }
        out.write(head.toByteArray())
        out.write(body)
        // The flush is needed because the stream is buffered and the socket is closed right after
        // handleClient returns.
        out.flush()
    }

    /**
     * Failures are only logged; for /auth that means JS never answers and the client gets 503
     * after the wait.
     */
    private fun emit(event: String, params: WritableMap) {
        try {
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(event, params)
        } catch (e: Exception) {
            Log.w(TAG, "Falha ao emitir $event: ${e.message}")
        }
    }

    /**
     * Resolve o IP de LAN preferido (IPv4 site-local, não-loopback),
     * com fallback para o WifiManager.
     */
    private fun resolveLocalIpAddress(): String? {
        // Caminho primário: varrer interfaces
        try {
            // The first up, non-loopback interface with a site-local IPv4 address (10/8,
            // 172.16/12, 192.168/16) wins, in the order the system lists them.
            val interfaces = NetworkInterface.getNetworkInterfaces()
            for (iface in interfaces) {
                if (!iface.isUp || iface.isLoopback) continue
                val addrs = iface.inetAddresses
                for (addr in addrs) {
                    if (addr is Inet4Address && !addr.isLoopbackAddress && addr.isSiteLocalAddress) {
                        return addr.hostAddress
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Falha ao listar interfaces: ${e.message}")
        }

        // Fallback: WifiManager
        return try {
            val wifi = reactContext.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as? WifiManager
            // 0 means no Wi-Fi address, which yields null.
            val ipInt = wifi?.connectionInfo?.ipAddress ?: 0
            if (ipInt == 0) null
            else {
                // The int holds the first octet in its lowest byte, so 0x0101A8C0 becomes
                // 192.168.1.1.
                val a = ipInt and 0xff
                val b = (ipInt shr 8) and 0xff
                val c = (ipInt shr 16) and 0xff
                val d = (ipInt shr 24) and 0xff
                "$a.$b.$c.$d"
            }
        } catch (e: Exception) {
            null
        }
    }
}
