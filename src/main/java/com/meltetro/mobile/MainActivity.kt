/*
 * Starts the app's single screen. It initializes Firebase, makes a JavaScript-enabled WebView the
 * whole content view, registers the bridge functions, and loads a link from the launching intent
 * when the intent carries one.
 */
package com.meltetro.mobile

import android.os.Bundle
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import com.google.firebase.FirebaseApp
import com.meltetro.mobile.bridge.plugins.registerContextOnlyBridgeFunctions
import com.meltetro.mobile.bridge.plugins.registerPluginBridgeFunctions

/**
 * The launcher activity: shows the app's WebView and registers the bridge functions.
 */
class MainActivity : FragmentActivity() {
    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FirebaseApp.initializeApp(this)
        // webView is lateinit and NativeActionCoordinator reads it from this activity, so any read
        // before this assignment throws.
        webView = WebView(this).apply { settings.javaScriptEnabled = true }
        setContentView(webView)
        registerPluginBridgeFunctions(this, this)
        registerContextOnlyBridgeFunctions(applicationContext)

        // A tapped notification's link: an http(s) URL as the data, an in-app path as notification_url
        val link = intent.data?.toString()
            ?: intent.getStringExtra("notification_url")?.let { getString(R.string.app_url) + it }
        // intent.data wins over the extra. A notification_url is appended to app_url exactly as
        // given, with no separator added. With neither, nothing is loaded here.
        link?.let { webView.loadUrl(it) }
    }
}
