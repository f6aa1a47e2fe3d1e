/*
 * Shows a test screen that loads a bundled HTML page into a WebView and sends every link tapped in
 * that page out through openUrl instead of navigating inside the WebView. A result button returns
 * the launching intent's extras to the caller. The lifecycle overrides add nothing beyond the base
 * class.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.debug.CrashManager
import com.jalvifen.zenvafen3.utils.openUrl

import kotlinx.android.synthetic.main.activity_test.*

class TestActivity : BaseActivity() {

    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_test)

        tv_test_afont.movementMethod = LinkMovementMethod.getInstance()
        // A highlight colour of 0 is fully transparent, so tapping a link in this text leaves no
        // coloured highlight.
        tv_test_afont.highlightColor = 0

        tv_test_afont.visibility = View.GONE

        text_result_api.setOnClickListener {
            // Echoes the extras this activity was started with back to the caller as an OK result.
            setResult(RESULT_OK, Intent().putExtras(intent))

            finish()
        }

        webView.settings.apply {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            setSupportZoom(false)
            setSupportMultipleWindows(false)
            allowFileAccess = true
            allowContentAccess = true
            // Cached copies are used even when expired, and the network is used only when nothing
            // is cached.
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            loadsImagesAutomatically = true
            defaultTextEncodingName = "UTF-8"
        }

        val defaultWebViewClient: WebViewClient = webView.webViewClient

        webView.webViewClient = object : WebViewClient() {
            // Always returns true, so the WebView itself never follows a link: matching URLs are
            // opened through openUrl and all others are dropped.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                request?.url?.toString()?.let { targetUrl ->
                    val regex = Regex("(https?|HTTPS?|ftp|file)://[-A-Za-z0-9+&@#/%?=~_|!:,\\\\.;]+[-A-Za-z0-9+&@#/%=~_|]")

                    // The full string must match: an http(s), ftp or file scheme, then a body
                    // whose last character is not a '.', ',', ';', ':', '!' or '?', so a URL
                    // ending in a period is ignored.
                    if (targetUrl.matches(regex)) {
                        this@TestActivity.openUrl(targetUrl, true)
                    }
                }

                return true
            }
        }

        webView.loadUrl("file:///android_asset/PrivacyPolicy/test.html")

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStop() {
        super.onStop()
    }

    // Sends a synthetic RuntimeException to CrashManager with a fixed tag.
    fun test(v: View) {
        CrashManager.e(RuntimeException("test11"), "track...")
    }
}
