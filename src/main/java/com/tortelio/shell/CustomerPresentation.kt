/*
 * Shows a web page full-screen on a secondary display: onCreate builds a WebView, enables
 * JavaScript, DOM storage and media playback without a user gesture, and loads the URL given to
 * the constructor.
 */
package com.tortelio.shell

import android.annotation.SuppressLint
import android.app.Presentation
import android.content.Context
import android.os.Bundle
import android.view.Display
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Customer-facing second screen: shows the given URL in a full-screen
 * WebView on the presentation display.
 */
class CustomerPresentation(
    context: Context,
    display: Display,
    private val url: String
) : Presentation(context, display) {

    /**
     * Assigned only in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var web: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(context)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.mediaPlaybackRequiresUserGesture = false
        // With a WebViewClient set, links open inside this WebView instead of being handed to
        // another app.
        web.webViewClient = WebViewClient()
        web.webChromeClient = WebChromeClient()
        web.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        setContentView(web)
        web.loadUrl(url)
    }
}
