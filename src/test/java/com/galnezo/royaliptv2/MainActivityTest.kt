/*
 * Drives MainActivity under Robolectric through the JavaScript bridge that it registers on its
 * WebView, and checks what the page would receive. A shadow WebView records each evaluated script
 * and each dispatched key, so tests can compare the calls bound for the page, in order. Local
 * HttpServer instances answer the playlist and media requests and are stopped after each test.
 * idleUntil advances the main looper while background threads finish. JUnit builds a new instance
 * for every test method, so each test gets a fresh activity, player and recorder.
 */
package com.galnezo.royaliptv2

import android.Manifest
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.ProgressBar
import com.google.android.exoplayer2.*
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.sun.net.httpserver.*
import org.apache.commons.text.StringEscapeUtils
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.time.Duration
import javax.net.ssl.*

/** Records every script that the app sends the page and every key that reaches the WebView. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    // Scripts are kept in the order evaluateJavascript was called. The callback is dropped, so the
    // app never gets a result back.
    val scripts = mutableListOf<String>()
    val keys = mutableListOf<Int>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
    }

    @Implementation
    fun dispatchKeyEvent(event: KeyEvent): Boolean {
        keys += event.keyCode
        // Returning true reports the key as handled, so it goes no further.
        return true
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MainActivityTest {
    /**
     * setup() takes the activity through create, start and resume, so the WebView, bridge and
     * player exist before the fields below read them.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val webView = activity.findViewById<WebView>(R.id.webview)
    // Leaves out the script that onCreate sends
    private val page = Shadow.extract<RecordingWebView>(webView).apply { scripts.clear() }
    /**
     * The bridge is the object the activity registered under the name "Android". Tests call its
     * methods directly instead of from page script.
     */
    private val bridge = page.getJavascriptInterface("Android") as MainActivity.JavaScriptInterface
    private val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)
    private val player = activity.findViewById<StyledPlayerView>(R.id.video_view).player as ExoPlayer
    private val servers = mutableListOf<HttpServer>()

    /** Ten seconds of silent 16-bit mono PCM at 8 kHz. */
    private val wav = ByteBuffer.allocate(160_044).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(160_036)
        .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000)
        .putShort(2).putShort(16).put("data".toByteArray()).putInt(160_000).array()

    /**
     * Stops each server with no delay, so their ports and threads don't outlive the test.
     */
    @After
    fun stopServers() = servers.forEach { it.stop(0) }

    /** Starts [server] answering every request with [status] and [body] announced as [length] bytes. */
    private fun serve(body: ByteArray, length: Long = body.size.toLong(), status: () -> Int = { 200 },
                      server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)): String {
        // The status lambda runs on every request, so a test can change the answer after the
        // server starts. The length may differ from the body size, which lets a test announce more
        // bytes than it sends.
        server.createContext("/") { it.sendResponseHeaders(status(), length); it.responseBody.use { out -> out.write(body) } }
        server.start()
        servers += server
        // Port 0 lets the system pick a free port. The returned URL ends in a slash so tests can
        // append a file name, and the "/" context answers any path.
        return "http://127.0.0.1:${server.address.port}/"
    }

    /**
     * Runs only the tasks already due on the main looper, without moving the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Moves Robolectric's clock, and lets the app's threads run, until [done] holds. */
    private fun idleUntil(done: () -> Boolean) {
        // The 10 s limit is wall time. Each pass moves Robolectric's clock by 10 ms and sleeps 5
        // ms so network and player threads can post their results. The final assert fails the test
        // on timeout.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        assertTrue(done())
    }

    @Test
    fun startShowsPageOverPlayer() {
        // onCreate loads the bundled page and shows the progress bar until the page reports that
        // it is ready.
        assertEquals("file:///android_asset/index.html", page.lastLoadedUrl)
        assertEquals(View.VISIBLE, progressBar.visibility)
    }

    @Test
    fun pageReadyHidesProgressBar() {
        // The visibility change appears only after idle(), so the bridge posts it to the main
        // looper.
        bridge.deleteProgressbar()
        idle()
        assertEquals(View.GONE, progressBar.visibility)
    }

    @Test
    fun macAddressNeedsPermissionAndReplacesPlaceholder() {
        val wifiInfo = ShadowWifiInfo.newInstance()
        shadowOf(wifiInfo).setMacAddress("12:34:56:78:9a:bc")
        shadowOf(activity.getSystemService(WifiManager::class.java)).setConnectionInfo(wifiInfo)
        // Without ACCESS_WIFI_STATE the bridge answers with an empty string.
        assertEquals("", bridge.getMacAddress())
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE)
        assertEquals("12:34:56:78:9a:bc", bridge.getMacAddress())
        // When the reported MAC is this placeholder, the bridge answers with ANDROID_ID instead.
        shadowOf(wifiInfo).setMacAddress("02:00:00:00:00:00")
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        assertEquals("a1b2c3", bridge.getMacAddress())
    }

    @Test
    fun loginAccountSendsPlaylistInChunks() {
        // Each entry is 41 characters plus twice the digits of its number, which gives 71,294
        // characters with the header. So chunked(65000) yields chunks of 65000 and 6294
        // characters, and with the end call three scripts are expected.
        val playlist = "#EXTM3U\n" + (1..1500).joinToString("") { "#EXTINF:-1,Channel $it\nhttp://127.0.0.1/$it.ts\n" }
        bridge.loginAccount(serve(playlist.toByteArray()) + "list.m3u")
        // Each chunk is escaped for a JavaScript string literal before being wrapped in the call.
        // handleLoginResponseEnd closes the sequence.
        val expected = playlist.chunked(65000).map { "window.handleLoginResponseChunk(\"${StringEscapeUtils.escapeEcmaScript(it)}\")" } +
            "window.handleLoginResponseEnd()"
        idleUntil { page.scripts.size == expected.size }
        assertTrue(expected == page.scripts)
        assertEquals(View.GONE, progressBar.visibility)
    }

    @Test
    fun loginAccountIgnoresOtherSchemesAndFlagsLargePlaylistsAndErrors() {
        // The ftp URL yields no script at all, as the single-entry assertion below confirms.
        bridge.loginAccount("ftp://127.0.0.1/list.m3u")
        // The header announces 35 MiB plus one byte but sends no body. The page still gets "true"
        // as a chunk, so the size is judged from the announced length.
        bridge.loginAccount(serve(ByteArray(0), 35L * 1024 * 1024 + 1) + "big.m3u")
        idleUntil { page.scripts.isNotEmpty() }
        assertEquals(listOf("window.handleLoginResponseChunk(\"true\")"), page.scripts)
        bridge.loginAccount(serve(ByteArray(0), status = { 404 }) + "gone.m3u")
        // A 404 reaches the page as handleLoginResponseError with a message that starts with the
        // URL, and the progress bar is hidden.
        idleUntil { page.scripts.size == 2 && progressBar.visibility == View.GONE }
        assertTrue(page.scripts[1].startsWith("window.handleLoginResponseError(\"http:"))
    }

    @Test
    fun loginDemoAnswersPlaylistOrError() {
        val password = "changeit".toCharArray()
        val keyFile = javaClass.getResourceAsStream("/demo.p12")
        val keys = KeyStore.getInstance("PKCS12").apply { load(keyFile, password) }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers,
                TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers, null)
        }
        // Setting the default socket factory makes HttpsURLConnection trust the certificate in the
        // test key store.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        // The assertions below show that loginDemo's request lands on this server, which uses the
        // same SSL context.
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply { httpsConfigurator = HttpsConfigurator(ssl) }
        // The lambda captures status, so setting it to 500 below changes the next answer.
        var status = 200
        serve("#EXTM3U\n#EXTINF:-1,Demo \"one\"\n".toByteArray(), status = { status }, server = server)

        bridge.loginDemo()
        idleUntil { page.scripts.size == 1 }
        // The quotes and newlines in the body arrive escaped inside the string literal.
        assertEquals("window.handleLoginDemoResponse(\"#EXTM3U\\n#EXTINF:-1,Demo \\\"one\\\"\\n\")", page.scripts[0])
        status = 500
        bridge.loginDemo()
        idleUntil { page.scripts.size == 2 }
        assertTrue(page.scripts[1].startsWith("window.handleLoginDemoError(\"Server returned HTTP response code: 500"))
    }

    @Test
    fun playerControlsPlayPauseSeekAndStop() {
        bridge.playVideo(serve(wav) + "tone.wav")
        idleUntil { player.isPlaying }
        bridge.playPause()
        idleUntil { !player.isPlaying }
        // Positions are in milliseconds while seekForward and seekBackward take seconds. So 3000
        // plus 5 s gives 8000, and minus 3 s gives 5000.
        player.seekTo(3000)
        bridge.seekForward(5)
        // Waiting for STATE_READY lets each seek finish before the position is read.
        idleUntil { player.playbackState == Player.STATE_READY }
        assertEquals(8000, player.currentPosition)
        bridge.seekBackward(3)
        idleUntil { player.playbackState == Player.STATE_READY }
        assertEquals(5000, player.currentPosition)
        bridge.playPause()
        idleUntil { player.isPlaying }
        bridge.stopVideo()
        idleUntil { player.playbackState == Player.STATE_IDLE }
    }

    @Test
    fun backSendsKeyToPage() {
        activity.onBackPressed()
        // The activity doesn't handle back itself. It becomes a single key event dispatched to the
        // WebView.
        assertEquals(listOf(10182), page.keys)
    }

    @Test
    fun closingPageStopsPlayerAndFinishes() {
        bridge.playVideo(serve(wav) + "tone.wav")
        // The "channels" page leaves the activity and the player running.
        bridge.setCurrentPage("channels")
        idle()
        assertFalse(activity.isFinishing)
        assertNotEquals(Player.STATE_IDLE, player.playbackState)
        bridge.setCurrentPage("closing")
        idle()
        assertTrue(activity.isFinishing)
        assertEquals(Player.STATE_IDLE, player.playbackState)
    }

    @Test
    fun homeKeyStopsPlayerUntilDestroyed() {
        bridge.playVideo(serve(wav) + "tone.wav")
        // Only the "homekey" reason stops playback; "recentapps" leaves it going.
        val home = Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps")
        activity.sendBroadcast(home)
        idle()
        assertNotEquals(Player.STATE_IDLE, player.playbackState)
        activity.sendBroadcast(home.putExtra("reason", "homekey"))
        idle()
        assertEquals(Player.STATE_IDLE, player.playbackState)
        controller.destroy()
        // After destroy the broadcast receiver is unregistered, and the player's playback thread
        // exits.
        assertFalse(shadowOf(activity.application).hasReceiverForIntent(home))
        idleUntil { !player.playbackLooper.thread.isAlive }
    }
}
