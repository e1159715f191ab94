/*
 * Starts the app and checks three things. The WebView is the content view, every Browser and
 * PushNotification name is registered, and each Browser function launches the expected intent, or
 * nothing at all.
 */
package com.meltetro.mobile

import android.content.Intent
import android.view.ViewGroup
import androidx.browser.customtabs.CustomTabsIntent
import com.google.firebase.FirebaseApp
import com.meltetro.mobile.bridge.BridgeFunctionRegistry
import com.meltetro.stubs.startApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = startApp()
    }

    @After
    fun stop() = FirebaseApp.clearInstancesForTest()

    /**
     * The !! fails the test when the name is not registered.
     */
    private fun call(name: String, parameters: Map<String, Any>) =
        BridgeFunctionRegistry.shared.get(name)!!.execute(parameters)

    @Test
    fun startShowsTheWebViewAndRegistersTheBridgeFunctions() {
        // The WebView being the content frame's first child shows that setContentView used it.
        assertSame(activity.webView, activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
        listOf("Browser.Open", "Browser.OpenInApp", "Browser.OpenAuth", "PushNotification.RequestPermission",
            "PushNotification.GetToken", "PushNotification.CheckPermission", "PushNotification.ClearBadge")
            .forEach { assertNotNull(it, BridgeFunctionRegistry.shared.get(it)) }
    }

    @Test
    fun browserOpenStartsAViewIntent() {
        assertEquals("success", call("Browser.Open", mapOf("url" to "https://example.com/a"))["status"])
        // nextStartedActivity hands over and removes the oldest recorded launch, and returns null
        // once none are left.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/a", intent.dataString)
        // CustomTabsIntent always sets EXTRA_SESSION, so its absence marks a plain view intent
        // rather than a Custom Tab.
        assertFalse(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION))
    }

    @Test
    fun openInAppAndOpenAuthStartACustomTab() {
        for (name in listOf("Browser.OpenInApp", "Browser.OpenAuth")) {
            // Putting the name in the URL ties each recorded intent to the function that launched
            // it.
            call(name, mapOf("url" to "https://example.com/$name"))
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals("https://example.com/$name", intent.dataString)
            assertTrue(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        }
    }

    @Test
    fun aCallWithNoUrlIsAnErrorAndOpensNothing() {
        // An empty url and a missing one both give an error, and neither launches anything.
        assertEquals("error", call("Browser.Open", mapOf("url" to ""))["status"])
        assertEquals("error", call("Browser.OpenInApp", emptyMap())["status"])
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
