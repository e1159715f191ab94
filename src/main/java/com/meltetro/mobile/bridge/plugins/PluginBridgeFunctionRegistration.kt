/*
 * Maps dotted bridge names such as "Browser.Open" to function objects in the shared
 * BridgeFunctionRegistry. The activity-based function registers three Browser entries and four
 * PushNotification entries, and each object is built with the given activity.
 */
package com.meltetro.mobile.bridge.plugins

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.meltetro.browser.BrowserFunctions
import com.meltetro.firebase.PushNotificationFunctions
import com.meltetro.mobile.bridge.BridgeFunctionRegistry

/**
 * Plugin-specific bridge functions.
 */
fun registerPluginBridgeFunctions(activity: FragmentActivity, context: Context) {
    // Read once, so every register call below targets the same shared registry instance.
    val registry = BridgeFunctionRegistry.shared
    // Plugin function registrations
    // Browser
    registry.register("Browser.Open", BrowserFunctions.Open(activity))
    registry.register("Browser.OpenInApp", BrowserFunctions.OpenInApp(activity))
    registry.register("Browser.OpenAuth", BrowserFunctions.OpenAuth(activity))

    // PushNotification
    registry.register("PushNotification.RequestPermission", PushNotificationFunctions.RequestPermission(activity))
    // The string is the registry key, written as plugin name, dot, action.
    registry.register("PushNotification.GetToken", PushNotificationFunctions.GetToken(activity))
    registry.register("PushNotification.CheckPermission", PushNotificationFunctions.CheckPermission(activity))
    registry.register("PushNotification.ClearBadge", PushNotificationFunctions.ClearBadge(activity))

}

/**
 * Plugin-specific bridge functions that need only application context.
 */
fun registerContextOnlyBridgeFunctions(context: Context) {
    val registry = BridgeFunctionRegistry.shared
}
