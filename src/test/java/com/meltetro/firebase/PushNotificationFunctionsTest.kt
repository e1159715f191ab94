/*
 * Exercises the PushNotification bridge functions end to end on Robolectric. Each test starts the
 * app, calls functions by name through the shared registry, and runs the main looper so token work
 * and WebView dispatches finish. It then inspects the WebView's last script, the token cached
 * under fcm_token and the notification manager. Clearing Firebase instances after each test lets
 * the next startApp initialize Firebase again.
 */
package com.meltetro.firebase

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.google.firebase.FirebaseApp
import com.meltetro.mobile.MainActivity
import com.meltetro.mobile.bridge.BridgeFunctionRegistry
import com.meltetro.stubs.startApp
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushNotificationFunctionsTest {
    private lateinit var activity: MainActivity
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("push_notifications", Context.MODE_PRIVATE)

    @Before
    fun start() {
        activity = startApp()
    }

    @After
    fun stop() = FirebaseApp.clearInstancesForTest()

    /**
     * The !! fails the test at once when the name was never registered.
     */
    private fun call(name: String, parameters: Map<String, Any> = emptyMap()) =
        BridgeFunctionRegistry.shared.get("PushNotification.$name")!!.execute(parameters)

    /**
     * Fails with a cast error when the response carries no data map, which is the case for an
     * error response.
     */
    private fun data(name: String, parameters: Map<String, Any> = emptyMap()) = call(name, parameters)["data"] as Map<*, *>

    /**
     * Runs everything queued on the main looper. Token results and event dispatches are checked
     * only after this call.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun checkPermissionIsNotDeterminedThenDeniedAfterARequestThenGranted() {
        assertEquals("not_determined", data("CheckPermission")["status"])
        call("RequestPermission")
        // The shadow leaves a requested permission ungranted, so after one request the answer
        // moves from not_determined to denied.
        assertEquals("denied", data("CheckPermission")["status"])
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        assertEquals("granted", data("CheckPermission")["status"])
    }

    @Test
    fun requestPermissionAsksForItAndDispatchesTheTokenGeneratedEvent() {
        assertEquals("Permission request launched", data("RequestPermission")["message"])
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        idle()
        val token = prefs.getString("fcm_token", null)!!
        val script = shadowOf(activity.webView).lastEvaluatedJavascript
        // JSONObject.quote doubles each backslash in the event name. The Kotlin literal therefore
        // holds two backslash characters per separator.
        assertTrue(script, script.contains("\"Native\\\\Mobile\\\\Events\\\\PushNotification\\\\TokenGenerated\""))
        assertTrue(script, script.contains("{\"token\":\"$token\"}"))
    }

    @Test
    fun requestPermissionWhenGrantedDispatchesTheGivenEventWithItsId() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // When the permission is already held, the caller's event name and id are expected in the
        // dispatched script together with the token.
        val parameters = mapOf("id" to "42", "event" to "App\\Events\\Token")
        assertEquals("Permission already granted", data("RequestPermission", parameters)["message"])
        idle()
        val script = shadowOf(activity.webView).lastEvaluatedJavascript
        assertTrue(script, script.contains("\"App\\\\Events\\\\Token\"") && script.contains("\"id\":\"42\""))
        assertTrue(script, script.contains(prefs.getString("fcm_token", null)!!))
    }

    @Test
    fun getTokenIsEmptyUntilAFreshTokenIsCachedThenReturnsTheCache() {
        // Before idle no token has been cached yet, so GetToken answers with an empty string
        // instead of waiting.
        assertEquals("", data("GetToken")["token"])
        idle()
        val token = data("GetToken")["token"]
        assertNotEquals("", token)
        assertEquals(token, prefs.getString("fcm_token", null))
        // commit writes synchronously. Getting cached back on the next call shows that GetToken
        // returns the stored value rather than asking again.
        prefs.edit().putString("fcm_token", "cached").commit()
        assertEquals("cached", data("GetToken")["token"])
    }

    @Test
    fun clearBadgeCancelsTheNotificationsTheAppPosted() {
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        notifications.notify(1, Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info).build())
        // ClearBadge answers with a bare success flag, not the status and data shape.
        assertEquals(mapOf("success" to true), call("ClearBadge"))
        assertEquals(0, shadowOf(notifications).size())
    }
}
