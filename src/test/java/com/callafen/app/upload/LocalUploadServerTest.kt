/*
 * Runs LocalUploadServerModule's HTTP server on a real loopback socket, with the test acting as
 * both browser and JavaScript. Codes sent to /auth reach JavaScript as localUploadAuthAttempt
 * events and are answered through resolveAuth. Authorized uploads are stored under
 * filesDir/local_media and announced as localUploadReceived. Bad requests get their HTTP error
 * codes.
 */
package com.callafen.app.upload

import android.content.Context
import android.net.wifi.WifiManager
import com.callafen.app.JsPromise
import com.callafen.app.RunningApp
import com.callafen.app.js
import com.callafen.app.waitUntil
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.net.ConnectException
import java.net.InetAddress
import java.net.Socket
import java.net.SocketException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class LocalUploadServerTest {
  private val running = RunningApp()
  private val server = running.module<LocalUploadServerModule>("LocalUploadServer")
  private val received = running.events("localUploadReceived")
  /**
   * Set by start from the port the server reports, and used by every request.
   */
  private var port = 0

  init {
    // The box's LAN address, as Wi-Fi reports it; requests below only ever go to 127.0.0.1.
    val wifiInfo = ShadowWifiInfo.newInstance()
    shadowOf(wifiInfo).setInetAddress(InetAddress.getByAddress(byteArrayOf(192.toByte(), 168.toByte(), 0, 50)))
    shadowOf(running.app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(wifiInfo)
    // JavaScript accepts the code 1234 and has two attempts left for any other.
    running.context.addJSEventListener("localUploadAuthAttempt") { data ->
      val attempt = data as ReadableMap
      val ok = attempt.getString("code") == "1234"
      // resolveAuth answers the attempt's ticket with the verdict, the attempts left and an error
      // code; its own promise is not awaited.
      server.resolveAuth(attempt.getString("ticket"), ok, if (ok) 3 else 2, if (ok) null else "wrong_code", JsPromise())
    }
  }

  private fun start(): ReadableMap = (js { server.start(it) }.value as ReadableMap).also { port = it.getInt("port") }

  /** Sends one request to the server on loopback and returns the status and body. */
  private fun send(head: String, body: ByteArray = ByteArray(0)): Pair<Int, String> =
      Socket("127.0.0.1", port).use { socket ->
        socket.soTimeout = 15_000
        socket.getOutputStream().apply { write("$head\r\n".toByteArray()); write(body); flush() }
        // Shutting down output ends the request, and readBytes then reads until the server closes
        // the connection.
        socket.shutdownOutput()
        val response = socket.getInputStream().readBytes().toString(Charsets.UTF_8)
        // The status is the second word of the status line, and the body is everything after the
        // first blank line.
        response.substringAfter(' ').substringBefore(' ').toInt() to response.substringAfter("\r\n\r\n")
      }

  /**
   * Closing a server socket while its thread is blocked in accept() releases the port only once that thread lets
   * go, so a connection made at once may still be taken or reset; the port must refuse connections soon after.
   */
  private fun waitUntilPortRefuses() = waitUntil {
    try {
      Socket("127.0.0.1", port).close()
      false
    } catch (refused: ConnectException) {
      true
    } catch (reset: SocketException) {
      false
    }
  }

  private fun post(path: String, body: ByteArray, length: Int = body.size, headers: String = "") =
      send("POST $path HTTP/1.1\r\nContent-Length: $length\r\n$headers", body)

  private fun authorize(code: String = "1234"): Pair<Int, String> {
    val answer = post("/auth", """{"code":"$code"}""".toByteArray())
    // The upload flag is set through JavaScript whatever the /auth answer was.
    js { server.setUploadAuthorized(true, it) }
    return answer
  }

  @Test
  fun anAuthorizedUploadLandsInTheAppStorageAndReachesJs() {
    js { server.setPageHtml("<h1>Enviar</h1>", it) }
    // The reported host is the Wi-Fi address set in init, even though requests go to 127.0.0.1.
    assertEquals("192.168.0.50", start().getString("host"))
    assertEquals(200 to "<h1>Enviar</h1>", send("GET / HTTP/1.1\r\n"))

    assertEquals(200, authorize().first)
    val bytes = ByteArray(100_000) { (it % 251).toByte() }
    // The declared name and type travel as X-File-Name and X-File-Type headers and come back in
    // the event.
    assertEquals(200, post("/upload", bytes, headers = "X-File-Name: clip.mp4\r\nX-File-Type: video/mp4\r\n").first)

    val event = received.single() as ReadableMap
    val stored = File(event.getString("tempPath"))
    assertEquals(File(running.app.filesDir, "local_media"), stored.parentFile)
    assertTrue(stored.readBytes().contentEquals(bytes))
    assertEquals(100_000.0, event.getDouble("size"), 0.0)
    assertEquals("clip.mp4" to "video/mp4", event.getString("declaredName") to event.getString("declaredType"))
    // A second upload after that one authorization is refused with 403.
    assertEquals(403, post("/upload", bytes).first)
  }

  @Test
  fun rejectsWrongCodesOversizedShortAndUnknownRequests() {
    start()
    // A wrong code gets 401 with the attempts left and the error code from the listener in init.
    val (status, body) = authorize(code = "0000")
    assertEquals(401, status)
    assertTrue(body, body.contains("\"attemptsLeft\":2") && body.contains("wrong_code"))
    // Although authorize also called setUploadAuthorized, the upload after a rejected code still
    // gets 403.
    assertEquals(403, post("/upload", ByteArray(4)).first)

    authorize()
    // A limit of zero rejects with INVALID_LIMIT, and the limit is then set to 10 bytes.
    assertEquals("INVALID_LIMIT", js { server.setMaxUploadBytes(0.0, it) }.code)
    js { server.setMaxUploadBytes(10.0, it) }
    // A declared length of 11 is refused with 413 though no body is sent; a declared 10 with only
    // 4 bytes gets 400; exactly 10 bytes pass.
    assertEquals(413, post("/upload", ByteArray(0), length = 11).first)
    assertEquals(400, post("/upload", ByteArray(4), length = 10).first)
    assertEquals(200, post("/upload", ByteArray(10)).first)
    // Paths the server does not serve get 404.
    assertEquals(404, send("GET /admin HTTP/1.1\r\n").first)
  }

  @Test
  fun runsOnceUntilStoppedOrInvalidated() {
    start()
    // A second start while running rejects with ALREADY_RUNNING.
    assertEquals("ALREADY_RUNNING", js { server.start(it) }.code)
    js { server.stop(it) }
    assertEquals(false, js { server.isRunning(it) }.value)
    waitUntilPortRefuses()

    start()
    // Clearing the React host invalidates the module, which must stop the server and free the port
    // just as stop does.
    running.app.reactNativeHost.clear()
    assertEquals(false, js { server.isRunning(it) }.value)
    waitUntilPortRefuses()
  }
}
