/*
 * Sends a native event to the page by running script in MainActivity's WebView. The script
 * dispatches a 'native-event' CustomEvent whose detail holds the event name and the payload.
 */
package com.meltetro.mobile.utils

import androidx.fragment.app.FragmentActivity
import com.meltetro.mobile.MainActivity
import org.json.JSONObject

/**
 * Hands native events to the app's web layer.
 */
object NativeActionCoordinator {
    fun dispatchEvent(activity: FragmentActivity, event: String, payloadJson: String) {
        // quote turns App\Events\Token into "App\\Events\\Token". payloadJson is inserted
        // unescaped, so it must already be valid JSON.
        val script = "window.dispatchEvent(new CustomEvent('native-event', " +
            "{detail: {event: ${JSONObject.quote(event)}, payload: $payloadJson}}))"
        (activity as? MainActivity)?.webView?.evaluateJavascript(script, null)
    }
}
