/*
 * Turns a bridge call carrying a url into a launched browser view plus a response map. All three
 * functions go through the private open helper, which validates the parameter, passes the parsed
 * Uri to a launch lambda and answers success. They differ only in that lambda, and OpenAuth
 * inherits OpenInApp unchanged.
 */
package com.meltetro.browser

import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.FragmentActivity
import com.meltetro.mobile.bridge.BridgeFunction
import com.meltetro.mobile.bridge.BridgeResponse

/**
 * Functions for opening URLs. Each takes { url: string }.
 */
object BrowserFunctions {

    private fun open(parameters: Map<String, Any>, launch: (Uri) -> Unit): Map<String, Any> {
        val url = parameters["url"] as? String
        // A missing key, a non-string value and an empty string all return this error, and launch
        // is never called for any of them.
        if (url.isNullOrEmpty()) return BridgeResponse.error("URL parameter is required")
        launch(Uri.parse(url))
        return BridgeResponse.success(mapOf("url" to url))
    }

    /**
     * Open the URL in the device's browser
     */
    class Open(private val activity: FragmentActivity) : BridgeFunction {
        override fun execute(parameters: Map<String, Any>) =
            open(parameters) { activity.startActivity(Intent(Intent.ACTION_VIEW, it)) }
    }

    /**
     * Open the URL in an in-app browser tab (Custom Tabs)
     */
    open class OpenInApp(private val activity: FragmentActivity) : BridgeFunction {
        override fun execute(parameters: Map<String, Any>) =
            open(parameters) { CustomTabsIntent.Builder().build().launchUrl(activity, it) }
    }

    /**
     * Open a sign-in URL in an in-app browser tab
     */
    class OpenAuth(activity: FragmentActivity) : OpenInApp(activity)
}
