/*
 * Hosts a local HTML page in a WebView and lets its script drive a native ExoPlayer and a progress
 * bar through a JavaScript bridge named "Android". The page calls bridge methods to read a device
 * identifier, download a playlist, control playback and close the activity. Results go back by
 * evaluating global `window.handle...` callbacks, so the page must define those functions. Bridge
 * calls arrive off the UI thread, so every view or player access is posted with runOnUiThread. A
 * pressed home key or the closing page stops playback.
 */
package com.galnezo.royaliptv2

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.ui.StyledPlayerView
import org.apache.commons.text.StringEscapeUtils
import java.io.BufferedInputStream
import java.net.URL

/**
 * The page does the interface work; this activity owns the views, the player and a receiver, and
 * releases the last two in onDestroy.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    /**
     * Shared by the bridge methods and the home-key receiver; it is built in onCreate, so neither
     * may touch it before then.
     */
    private lateinit var player: ExoPlayer
    private lateinit var progressBar: ProgressBar
    private lateinit var receiver: BroadcastReceiver

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webview)
        progressBar = findViewById(R.id.progressBar)

        // Enable remote debugging of the WebView
        WebView.setWebContentsDebuggingEnabled(true)

        // Exposes the inner bridge as `window.Android`; only methods marked @JavascriptInterface
        // can be called from script.
        webView.addJavascriptInterface(JavaScriptInterface(this), "Android")
        webView.webViewClient = object : WebViewClient() {}
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.mediaPlaybackRequiresUserGesture = false

        // Allow mixed content
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        webView.evaluateJavascript("document.body.style.backgroundColor = 'transparent';", null)
        webView.setInitialScale(250)

        // The bridge and settings are set up before this load, so the page can call `Android` from
        // its first script.
        webView.loadUrl("file:///android_asset/index.html")

        val playerView = findViewById<StyledPlayerView>(R.id.video_view)
        player = ExoPlayer.Builder(this).build()
        playerView.player = player
        playerView.setControllerHideOnTouch(false)
        playerView.setControllerAutoShow(false)
        // The built-in controls are off, so play, pause and seek come only through the bridge
        // methods below.
        playerView.useController = false

        // Register broadcast receiver to listen for home button action
        val filter = IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == Intent.ACTION_CLOSE_SYSTEM_DIALOGS) {
                    val reason = intent.getStringExtra("reason")
                    // Only a close-dialogs broadcast whose reason extra is "homekey" stops the
                    // player; other reasons leave playback running.
                    if (reason != null && reason == "homekey") {
                        player.stop()
                    }
                }
            }
        }
        registerReceiver(receiver, filter)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the receiver registered in onCreate, then frees the player's resources; the
        // player must not be used after this.
        unregisterReceiver(receiver)
        player.release()
    }

    /**
     * Default back handling is skipped, so the activity is not finished here; a key-down event
     * with this code goes to the WebView, and the page decides what back means.
     */
    override fun onBackPressed() {
        val backKeyEvent = KeyEvent(KeyEvent.ACTION_DOWN, 10182)
        webView.dispatchKeyEvent(backKeyEvent)
    }

    /**
     * Inner, so it can reach the activity's runOnUiThread, player, progressBar and webView.
     */
    inner class JavaScriptInterface(private val context: Context) {

        @JavascriptInterface
        fun getMacAddress(): String {
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            var macAddress: String = ""

            if (checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
                val wifiInfo: WifiInfo? = wifiManager.connectionInfo
                macAddress = wifiInfo?.macAddress ?: ""
            }

            if (macAddress == "02:00:00:00:00:00") {
                macAddress = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            }
            return macAddress
        }

        @JavascriptInterface
        fun deleteProgressbar() {
            runOnUiThread {
                progressBar.progress = 100
                progressBar.visibility = View.GONE
            }
        }

        @JavascriptInterface
        fun loginAccount(url: String) {
            val protocol = try {
                URL(url).protocol
            } catch (e: Exception) {
                null
            }
            if (protocol != "http" && protocol != "https") {
                Log.e("ErrorTag", "Unsupported playlist URL scheme: $protocol")
                return
            }
            // The download runs on a new thread. The UI thread only gets posted updates.
            Thread {
                runOnUiThread {
                    progressBar.progress = 0
                    progressBar.visibility = View.VISIBLE
                }

                var inputStream: BufferedInputStream? = null
                try {
                    val urlConnection = URL(url).openConnection()
                    inputStream = BufferedInputStream(urlConnection.getInputStream())
                    // The length comes from the response header and is -1 when unknown. -1 passes
                    // the limit check below, so the body is read in full.
                    val fileSizeInBytes = urlConnection.contentLength

                    // The limit is 35 × 1024 × 1024 = 36,700,160 bytes.
                    if (fileSizeInBytes <= 35 * 1024 * 1024) {
                        val startTime = System.currentTimeMillis()
                        val downloadEndTime = System.currentTimeMillis()
                        Log.d("Performance", "Download duration: ${downloadEndTime - startTime} ms")
                        // The whole body is decoded to one string before any chunk is sent.
                        val m3uContent = inputStream.bufferedReader().use { it.readText() }

                        // The text goes to the page in pieces of 65,000 characters. For example,
                        // 150,000 characters give chunks at offsets 0, 65,000 and 130,000, the
                        // last one 20,000 long, with progress 0, 43 and 86 percent.
                        val chunkSize = 65000
                        var offset = 0

                        while (offset < m3uContent.length) {
                            val startChunkTime = System.currentTimeMillis()
                            val chunk = if (m3uContent.length - offset >= chunkSize) {
                                m3uContent.substring(offset, offset + chunkSize)
                            } else {
                                m3uContent.substring(offset)
                            }
                            // Escaping for a JavaScript string keeps quotes, backslashes and line
                            // breaks in the playlist from ending the double-quoted literal built
                            // below.
                            val escapedChunk = StringEscapeUtils.escapeEcmaScript(chunk)
                            val chunkDuration = System.currentTimeMillis() - startChunkTime
                            Log.d("Performance", "Chunking and escaping duration: $chunkDuration ms")

                            // Copied to a val because `offset` changes before the posted lambda
                            // runs.
                            val chunkOffset = offset
                            runOnUiThread {
                                webView.evaluateJavascript("window.handleLoginResponseChunk(\"$escapedChunk\")", null)
                                val progress = (chunkOffset.toFloat() / m3uContent.length) * 100
                                progressBar.progress = progress.toInt()
                            }
                            offset += chunkSize
                            // The pause between chunks spaces out the script calls posted to the
                            // UI thread.
                            Thread.sleep(50)
                        }
                        val endTime = System.currentTimeMillis()
                        Log.d("Performance", "Total duration: ${endTime - startTime} ms")
                        // Posted after every chunk, so the page gets its end signal only after the
                        // last chunk.
                        runOnUiThread {
                            progressBar.progress = 100
                            progressBar.visibility = View.GONE
                            webView.evaluateJavascript("window.handleLoginResponseEnd()", null)
                        }
                    } else {
                        // For bodies over the limit, the page gets the literal chunk "true" and no
                        // end call; the body is not read.
                        runOnUiThread {
                            progressBar.progress = 100
                            progressBar.visibility = View.GONE
                            webView.evaluateJavascript("window.handleLoginResponseChunk(\"true\")", null)
                        }
                    }
                } catch (e: Exception) {
                    // Network, parse or stream errors hide the bar and pass the exception message
                    // to the page's error callback.
                    runOnUiThread {
                        Log.e("ErrorTag", e.message, e)
                        progressBar.visibility = View.GONE
                        val escapedMessage = StringEscapeUtils.escapeEcmaScript(e.message)
                        webView.evaluateJavascript("window.handleLoginResponseError(\"$escapedMessage\")", null)
                    }
                } finally {
                    // The stream is closed on every path. A failure while closing is only logged.
                    try {
                        inputStream?.close()
                    } catch (e: Exception) {
                        Log.e("ErrorTag", "Failed to close input stream", e)
                    }
                }
            }.start()
        }

        @JavascriptInterface
        fun setCurrentPage(page: String) {
            if (page == "closing") {
                runOnUiThread {
                    player.stop()
                    finish()
                }
            }
        }

        @JavascriptInterface
        fun loginDemo() {
            Thread {
                try {
                    val url = URL("https://media-demo.example/demo2.m3u")
                    val m3uContent = url.readBytes().toString(Charsets.UTF_8)
                    runOnUiThread {
                        val escapedM3uContent = StringEscapeUtils.escapeEcmaScript(m3uContent)
                        webView.evaluateJavascript("window.handleLoginDemoResponse(\"$escapedM3uContent\")", null)
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        val escapedMessage = StringEscapeUtils.escapeEcmaScript(e.message)
                        webView.evaluateJavascript("window.handleLoginDemoError(\"$escapedMessage\")", null)
                    }
                }
            }.start()
        }

        @JavascriptInterface
        fun playVideo(url: String) {
            runOnUiThread {
                val mediaItem = MediaItem.fromUri(url)
                player.setMediaItem(mediaItem)
                player.prepare()
                player.play()
            }
        }

        @JavascriptInterface
        fun stopVideo() {
            runOnUiThread {
                player.stop()
            }
        }

        @JavascriptInterface
        fun playPause() {
            runOnUiThread {
                if (player.isPlaying) {
                    player.pause()
                } else {
                    player.play()
                }
            }
        }

        @JavascriptInterface
        fun seekForward(seconds: Int) {
            runOnUiThread {
                val newPosition = player.currentPosition + (seconds * 1000)
                player.seekTo(newPosition)
            }
        }

        @JavascriptInterface
        fun seekBackward(seconds: Int) {
            runOnUiThread {
                val newPosition = player.currentPosition - (seconds * 1000)
                player.seekTo(newPosition)
            }
        }
    }
}
