/*
 * Receives Firebase Cloud Messaging callbacks and routes each message. Token refreshes and
 * ordinary messages are posted to MelteTroLifecycle listeners, while messages whose data holds an
 * "event" key become Base64-encoded Artisan commands that a background thread runs inside a
 * briefly booted Laravel runtime. At most one such drain thread runs at a time: ephemeralRunning,
 * guarded by ephemeralLock, marks it, and pendingCommands collects commands for it, including ones
 * that arrive while it works. Apart from that routing, a system notification is built on the
 * channel created in onCreate whenever the message has a notification payload or a data title.
 */
package com.meltetro.firebase

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.meltetro.mobile.bridge.LaravelEnvironment
import com.meltetro.mobile.bridge.PHPBridge
import com.meltetro.mobile.lifecycle.MelteTroLifecycle
import org.json.JSONObject
import java.util.concurrent.ConcurrentLinkedQueue

class PushNotificationService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "PushNotificationService"
        private const val CHANNEL_ID = "fcm_default_channel"
        private const val NOTIFICATION_ID = 1001
    }

    // Queue of Artisan commands for data-only FCM messages with an `event` key.
    // Drained by a thread that boots the ephemeral Laravel runtime.
    private val pendingCommands = ConcurrentLinkedQueue<String>()

    /**
     * True from the moment a caller claims the drain until that thread's final block; it is
     * written only under ephemeralLock, and the check and set happen together so two messages
     * cannot both start a thread.
     */
    @Volatile
    private var ephemeralRunning = false
    private val ephemeralLock = Any()

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before showNotification posts to CHANNEL_ID; creating it again on
        // a later service start leaves the existing channel in place and only refreshes its name
        // and description.
        createNotificationChannel()
        Log.d(TAG, "PushNotificationService created and notification channel set up")
    }

    private fun createNotificationChannel() {
        // IMPORTANCE_HIGH lets notifications on this channel make a sound and appear as heads-up
        // alerts.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "FCM Notifications",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notifications from Firebase Cloud Messaging"
            enableVibration(true)
            enableLights(true)
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
        Log.d(TAG, "Notification channel created for Android O+")
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "Token refreshed")

        // Notify via lifecycle
        MelteTroLifecycle.post("didRegisterForRemoteNotifications", mapOf("token" to token))
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Log.d(TAG, "FCM message received")

        // Debug: log all message details
        Log.d(TAG, "Message data: ${message.data}")
        Log.d(TAG, "Message notification title: ${message.notification?.title}")
        Log.d(TAG, "Message notification body: ${message.notification?.body}")

        // Extract title and body from notification or data
        val title = message.notification?.title ?: message.data["title"] ?: "Notification"
        val body = message.notification?.body ?: message.data["body"] ?: "You have a new message"

        Log.d(TAG, "Using title: '$title', body: '$body'")

        // Messages with an `event` key trigger Laravel events
        if (message.data.containsKey("event")) {
            // Event messages bypass the lifecycle post but still reach the display check below.
            dispatchDataMessageEvent(message.data)
        } else {
            // Standard notification message — post to app lifecycle for registered listeners
            val notificationData = mutableMapOf<String, Any>(
                "title" to title,
                "body" to body,
                "data" to message.data.toMap()
            )
            message.notification?.let { n ->
                n.imageUrl?.let { notificationData["imageUrl"] = it.toString() }
                n.clickAction?.let { notificationData["clickAction"] = it }
            }
            MelteTroLifecycle.post("didReceiveRemoteNotification", notificationData)
        }

        // Only show system notification if message contains notification payload or a title in its data
        if (message.notification != null || message.data.containsKey("title")) {
            showNotification(title, body, message.data)
        }
    }

    private fun dispatchDataMessageEvent(data: Map<String, String>) {
        // An empty map, from a drain thread that ends with commands still queued, queues nothing
        // and only starts a new drain.
        val eventClass = data["event"] ?: if (data.isEmpty()) "" else return
        // An explicit "payload" string is passed through as is; otherwise the other data keys are
        // turned into JSON, so {"event":"X","a":"1"} gives {"a":"1"}.
        val payload = data["payload"]
            ?: JSONObject(data.filterKeys { it != "event" }).toString()

        // Base64 with NO_WRAP leaves only Base64 characters in each value, so backslashes in class
        // names and quotes or spaces in the JSON cannot break up the command line.
        val encodedEvent = Base64.encodeToString(eventClass.toByteArray(), Base64.NO_WRAP)
        val encodedPayload = Base64.encodeToString(payload.toByteArray(), Base64.NO_WRAP)
        val command = "native:dispatch-push-event --event=$encodedEvent --payload=$encodedPayload"

        Log.d(TAG, "Queuing data message event: $eventClass")
        // The command is queued before the claim below, so a drain thread that is already running
        // can pick it up even when this call returns early.
        if (data.isNotEmpty()) pendingCommands.add(command)

        synchronized(ephemeralLock) {
            // Another thread is draining, so it will run this command in its loop or, if it has
            // already finished the loop, through the re-check in its final block.
            if (ephemeralRunning) return
            ephemeralRunning = true
        }

        val thread = Thread {
            try {
                val environment = LaravelEnvironment(applicationContext)
                environment.initializeForBackground()

                val bridge = PHPBridge(applicationContext)
                val bootPath = bridge.laravelPath + "/vendor/meltetro/mobile/bootstrap/android/persistent.php"
                val bootResult = bridge.nativeEphemeralBoot(bootPath)

                // A nonzero boot result is treated as failure: every queued command is dropped,
                // and the final block still clears the flag.
                if (bootResult != 0) {
                    Log.e(TAG, "Failed to boot ephemeral runtime for data message events")
                    pendingCommands.clear()
                    return@Thread
                }

                try {
                    // The loop ends only when poll finds the queue empty, so commands added during
                    // earlier Artisan runs are handled by this same boot.
                    while (true) {
                        val cmd = pendingCommands.poll() ?: break
                        val output = bridge.nativeEphemeralArtisan(cmd)
                        Log.d(TAG, "Data message event dispatched (output=${output.take(200)})")
                    }
                } finally {
                    // The runtime is shut down even if an Artisan call throws, before the outer
                    // catch logs the error.
                    bridge.nativeEphemeralShutdown()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error dispatching data message events: ${e.message}", e)
            } finally {
                // The flag is cleared before the queue is checked; the other order would let a
                // command arrive between the two steps, see the flag still set, return, and stay
                // queued with no thread to run it.
                synchronized(ephemeralLock) {
                    ephemeralRunning = false
                }
                if (pendingCommands.isNotEmpty()) {
                    // The empty map queues nothing and only claims the flag again to start a new
                    // thread for the leftover commands.
                    dispatchDataMessageEvent(emptyMap())
                }
            }
        }
        thread.start()
    }

    private fun showNotification(title: String, body: String, data: Map<String, String> = emptyMap()) {
        try {
            Log.d(TAG, "Building notification with title='$title', body='$body', data=$data")

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Use the app's launcher icon as the notification icon
            // This ensures we always have a valid icon
            val iconResource = applicationContext.applicationInfo.icon

            // Create intent to open the app when notification is tapped
            val launchIntent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP

                // Add URL from notification data if present
                // FCM can send per-notification URLs in the 'url' or 'link' field
                val urlString = data["url"] ?: data["link"]
                if (!urlString.isNullOrEmpty()) {
                    val uri = Uri.parse(urlString)
                    val scheme = uri.scheme

                    // Keep HTTP/HTTPS URIs intact but convert any custom scheme
                    // into an in-app path: /host/path?query
                    if (scheme != null && scheme != "http" && scheme != "https") {
                        val host = uri.host ?: ""
                        val path = uri.path ?: ""
                        val appPath = if (host.isNotEmpty()) "/$host$path" else path
                        putExtra("notification_url", appPath + (uri.query?.let { "?$it" } ?: ""))
                    } else {
                        setData(uri)
                    }
                }
            }
            val pendingIntent = launchIntent?.let {
                PendingIntent.getActivity(
                    this,
                    System.currentTimeMillis().toInt(), // Use unique request code for each notification
                    it,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }

            val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(iconResource)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .apply {
                    pendingIntent?.let { setContentIntent(it) }
                }
                .build()

            // Use unique notification ID based on timestamp so multiple notifications can show
            val uniqueNotificationId = System.currentTimeMillis().toInt()
            notificationManager.notify(uniqueNotificationId, notification)
            Log.d(TAG, "Notification displayed successfully")
        } catch (e: Exception) {
            // Errors are logged and not rethrown, so a display failure does not affect the routing
            // work onMessageReceived has already done.
            Log.e(TAG, "Error showing notification: ${e.message}", e)
        }
    }
}
