/*
 * Exposes push-notification operations as bridge functions that each take a parameter map and
 * return a response map. RequestPermission records in the "push_notifications" preferences that a
 * request was made, launches the system prompt and starts an FCM token fetch whose result is
 * cached under "fcm_token" and then dispatched as an event on the main thread. CheckPermission
 * reads that same request flag to tell "denied" from "not_determined", and GetToken reads the same
 * cached token, so all of them depend on one preferences file and its keys. ClearBadge removes the
 * notifications this app has posted.
 */
package com.meltetro.firebase

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.meltetro.mobile.bridge.BridgeFunction
import com.meltetro.mobile.bridge.BridgeResponse
import com.meltetro.mobile.utils.NativeActionCoordinator
import org.json.JSONObject
import android.content.Context

/**
 * Functions for Push Notifications
 *
 * Status values: "granted", "denied", "not_determined"
 */
object PushNotificationFunctions {

    /**
     * Check the current permission status
     * Returns: { status: string }
     */
    class CheckPermission(private val context: Context) : BridgeFunction {
        override fun execute(parameters: Map<String, Any>): Map<String, Any> {
            Log.d("PushNotification", "CheckPermission called")

            // Only the live permission check can yield "granted"; otherwise the result depends on
            // the flag RequestPermission writes, so after one request any non-granted state,
            // including a prompt still on screen, reports "denied".
            val status = if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                "granted"
            } else {
                val prefs = context.getSharedPreferences("push_notifications", Context.MODE_PRIVATE)
                if (prefs.getBoolean("permission_requested", false)) {
                    "denied"
                } else {
                    "not_determined"
                }
            }

            Log.d("PushNotification", "CheckPermission status: $status")
            return BridgeResponse.success(mapOf("status" to status))
        }
    }

    /**
     * Request POST_NOTIFICATIONS permission from the user.
     * Returns: { message: string }
     */
    class RequestPermission(private val activity: FragmentActivity) : BridgeFunction {
        override fun execute(parameters: Map<String, Any>): Map<String, Any> {
            // Both parameters are optional; a missing or non-String value becomes null, and
            // fetchAndDispatchToken then falls back to its defaults.
            val id = parameters["id"] as? String
            val event = parameters["event"] as? String
            Log.d("PushNotification", "RequestPermission called with id=$id, event=$event")
            val context = activity.applicationContext

            return if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                Log.d("PushNotification", "Requesting POST_NOTIFICATIONS permission")

                // Save that we requested permission
                val prefs = context.getSharedPreferences("push_notifications", Context.MODE_PRIVATE)
                // The flag is written before the prompt appears, so a CheckPermission call during
                // or after the prompt reports "denied" instead of "not_determined"; apply()
                // updates the in-memory preferences at once and saves to disk later.
                prefs.edit().putBoolean("permission_requested", true).apply()

                // Request the permission
                activity.requestPermissions(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    PERMISSION_REQUEST_CODE
                )

                // Fetch token even if permission is in progress
                fetchAndDispatchToken(activity, id, event)

                // Success here only means the prompt was launched; the user's choice is delivered
                // to the activity's permission-result callback under PERMISSION_REQUEST_CODE, not
                // in this response.
                BridgeResponse.success(mapOf("message" to "Permission request launched"))
            } else {
                Log.d("PushNotification", "POST_NOTIFICATIONS permission already granted")

                // Permission already granted, fetch token right away
                fetchAndDispatchToken(activity, id, event)

                BridgeResponse.success(mapOf("message" to "Permission already granted"))
            }
        }

        companion object {
            private const val PERMISSION_REQUEST_CODE = 1002

            /**
             * Starts the token fetch and returns at once; the cache write and event dispatch
             * happen later in the completion listener. With eventClass null the default
             * TokenGenerated class is used, and with id null the payload carries only the token.
             */
            fun fetchAndDispatchToken(activity: FragmentActivity, id: String? = null, eventClass: String? = null) {
                try {
                    val firebaseMessaging = FirebaseMessaging.getInstance()

                    firebaseMessaging.token.addOnCompleteListener { task ->
                        if (!task.isSuccessful) {
                            Log.e("PushNotification", "Failed to fetch FCM token", task.exception)
                            return@addOnCompleteListener
                        }

                        // A successful task with a null result ends here, so nothing is cached or
                        // dispatched.
                        val token = task.result ?: return@addOnCompleteListener
                        Log.d("PushNotification", "Got FCM token")

                        // Save token to SharedPreferences
                        val prefs = activity.applicationContext.getSharedPreferences(
                            "push_notifications",
                            Context.MODE_PRIVATE
                        )
                        prefs.edit().putString("fcm_token", token).apply()

                        // Dispatch the token event on the main thread
                        Handler(Looper.getMainLooper()).post {
                            // For id "7" the payload becomes {"token":"<token>","id":"7"}, which
                            // NativeActionCoordinator receives as a JSON string along with the
                            // event class name.
                            val payload = JSONObject().put("token", token)
                            id?.let { payload.put("id", it) }
                            val dispatchEvent = eventClass
                                ?: "Native\\Mobile\\Events\\PushNotification\\TokenGenerated"
                            NativeActionCoordinator.dispatchEvent(
                                activity,
                                dispatchEvent,
                                payload.toString()
                            )
                        }
                    }
                } catch (e: Exception) {
                    // This catch covers only failures raised while getting the instance or
                    // registering the listener; the listener itself runs later, outside this try.
                    Log.e("PushNotification", "FCM init error: ${e.localizedMessage}")
                }
            }
        }
    }

    /**
     * Get the cached FCM token, requesting a fresh one in the background if none is cached
     * Returns: { token: string }
     */
    class GetToken(private val context: Context) : BridgeFunction {
        override fun execute(parameters: Map<String, Any>): Map<String, Any> {
            Log.d("PushNotification", "GetToken called")

            // Try to get from shared preferences first
            val prefs = context.getSharedPreferences("push_notifications", Context.MODE_PRIVATE)
            // fetchAndDispatchToken writes the same key, so a token cached by either path is
            // returned here.
            val cachedToken = prefs.getString("fcm_token", null)

            if (cachedToken != null) {
                Log.d("PushNotification", "Returning cached FCM token")
                return BridgeResponse.success(mapOf("token" to cachedToken))
            }

            // If no cached token, try to fetch fresh
            Log.d("PushNotification", "No cached token available, requesting fresh token")

            // Get Firebase instance
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task: Task<String> ->
                if (task.isSuccessful) {
                    // A failed task is dropped without logging and nothing is cached, so the next
                    // call without a cached token starts another fetch.
                    val token = task.result
                    token?.let {
                        // Store the token
                        prefs.edit().putString("fcm_token", it).apply()
                        Log.d("PushNotification", "Fresh FCM token cached")
                    }
                }
            }

            // Return empty for now - will be available on next call
            return BridgeResponse.success(mapOf("token" to ""))
        }
    }

    /**
     * Clear all push notifications
     * Returns: { success: boolean }
     */
    class ClearBadge(private val activity: FragmentActivity) : BridgeFunction {
        override fun execute(parameters: Map<String, Any>): Map<String, Any> {
            Log.d("PushNotification", "Clearing badge")

            // On Android, we can clear all notifications
            val notificationManager =
                activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // cancelAll removes only notifications posted by this app, which includes the ones
            // PushNotificationService shows.
            notificationManager.cancelAll()

            return mapOf("success" to true)
        }
    }
}
