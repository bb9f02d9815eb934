package com.galnezo.royaliptv2

import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import com.google.android.exoplayer2.ui.StyledPlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.webview)
    private val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)

    @Test
    fun startShowsPageOverPlayer() {
        assertEquals("file:///android_asset/index.html", shadowOf(webView).lastLoadedUrl)
        assertNotNull(shadowOf(webView).getJavascriptInterface("Android") as MainActivity.JavaScriptInterface)
        assertNotNull(activity.findViewById<StyledPlayerView>(R.id.video_view).player)
        assertEquals(View.VISIBLE, progressBar.visibility)
    }
}
