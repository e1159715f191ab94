/*
 * Drives PushNotificationService directly. A new token and a notification message must reach the
 * MelteTroLifecycle listeners, and a notification must show with a tap intent that MainActivity
 * turns into a loaded URL. Data messages that name an event must run as Artisan commands, logged
 * one per line, once the PHP runtime boots; that work runs off the test thread, so these checks
 * poll. The last check reaches private members by name, so renaming those members breaks it.
 */
package com.meltetro.firebase

import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.meltetro.mobile.MainActivity
import com.meltetro.mobile.bridge.PHPBridge
import com.meltetro.mobile.lifecycle.MelteTroLifecycle
import com.meltetro.stubs.startApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class PushNotificationServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.setupService(PushNotificationService::class.java)

    @After
    fun stop() = FirebaseApp.clearInstancesForTest()

    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } })

    /**
     * Subscribes on the process-wide lifecycle object and never unsubscribes. Returns the list
     * that collects each posted map.
     */
    private fun listen(event: String) = mutableListOf<Map<String, Any>>().also { posted ->
        MelteTroLifecycle.subscribe(event) { posted.add(it) }
    }

    private fun await(condition: () -> Boolean) {
        // repeat is inline, so return leaves await at the first true condition. 500 polls of 20 ms
        // give about ten seconds before failing.
        repeat(500) { if (condition()) return else Thread.sleep(20) }
        fail("timed out")
    }

    @Test
    fun aNewTokenReachesTheLifecycleListeners() {
        val posted = listen("didRegisterForRemoteNotifications")
        service.onNewToken("token-1")
        // Checked right after the call without waiting, because post runs its listeners
        // synchronously.
        assertEquals(listOf(mapOf("token" to "token-1")), posted)
    }

    @Test
    fun aNotificationShowsAndItsLinkOpensInMainActivity() {
        val posted = listen("didReceiveRemoteNotification")
        val manager = app.getSystemService(NotificationManager::class.java)!!
        val links = mapOf("myapp://orders/7?tab=items" to "http://localhost/orders/7?tab=items",
            "https://example.com/news" to "https://example.com/news")
        for ((link, loaded) in links) {
            service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "Hi", "gcm.n.body" to "There", "url" to link))
            assertEquals(mapOf("title" to "Hi", "body" to "There", "data" to mapOf("url" to link)), posted.removeAt(0))
            // single() fails unless exactly one notification is showing. cancelAll at the end of
            // each round keeps that true for the next round.
            val notification = shadowOf(manager).allNotifications.single()
            assertEquals("fcm_default_channel", notification.channelId)
            assertEquals(app.applicationInfo.icon, notification.smallIcon.resId)
            val intent = shadowOf(notification.contentIntent).savedIntent
            assertEquals(MainActivity::class.java.name, intent.component!!.className)
            // A custom-scheme link is expected to load as an app URL that keeps its path and
            // query, while an https link loads unchanged.
            assertEquals(loaded, shadowOf(startApp(intent).webView).lastLoadedUrl)
            manager.cancelAll()
        }
    }

    @Test
    fun dataMessagesWithAnEventRunAsArtisanCommandsOnceTheRuntimeBoots() {
        val bootstrap = File(PHPBridge(app).laravelPath, "vendor/meltetro/mobile/bootstrap/android/persistent.php")
        val log = File(bootstrap.parentFile, "artisan.log")
        // No bootstrap file exists yet, so the boot fails. This event must never run, which is why
        // the log later holds only two lines.
        service.onMessageReceived(message("event" to "App\\Events\\Dropped", "x" to "0"))
        await { ShadowLog.getLogsForTag("PushNotificationService").any { it.msg.startsWith("Failed to boot") } }

        bootstrap.parentFile!!.mkdirs()
        bootstrap.createNewFile()
        service.onMessageReceived(message("event" to "App\\Events\\Ping", "x" to "1"))
        service.onMessageReceived(message("event" to "App\\Events\\Pong", "y" to "2"))
        await { log.exists() && log.readLines().size == 2 }
        val decoded = log.readLines().map { line ->
            val parts = Regex("native:dispatch-push-event --event=(\\S+) --payload=(\\S+)").matchEntire(line)!!.groupValues
            parts.drop(1).map { String(Base64.getDecoder().decode(it)) }
        }
        assertEquals(listOf(listOf("App\\Events\\Ping", "{\"x\":\"1\"}"), listOf("App\\Events\\Pong", "{\"y\":\"2\"}")), decoded)
        assertEquals(true, File(PHPBridge(app).laravelPath, "storage/framework/views").isDirectory)

        // A command queued while the drain thread ends runs by the thread's own re-run call.
        val running = PushNotificationService::class.java.getDeclaredField("ephemeralRunning").apply { isAccessible = true }
        await { running.get(service) == false }
        // With the flag forced true, this message is expected only to be queued, not to start
        // another drain.
        running.set(service, true)
        service.onMessageReceived(message("event" to "App\\Events\\Late"))
        running.set(service, false)
        PushNotificationService::class.java.getDeclaredMethod("dispatchDataMessageEvent", Map::class.java)
            .apply { isAccessible = true }.invoke(service, emptyMap<String, String>())
        // A third log line shows that the queued Late command ran.
        await { log.readLines().size == 3 }
    }
}
