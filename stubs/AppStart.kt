/*
 * The app's start in its host here, Robolectric (the README's start command): installs the token
 * service stand-in, launches MainActivity and makes one bridge call, -Dcall=<name> with -Durl=<url>.
 */
package com.meltetro.stubs

import android.content.Intent
import com.meltetro.mobile.MainActivity
import com.meltetro.mobile.bridge.BridgeFunctionRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Installs the token service stand-in, then launches MainActivity (as the tests start the app too). */
fun startApp(intent: Intent? = null): MainActivity {
    TokenServiceRegistrar.install(RuntimeEnvironment.getApplication())
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        startApp()
        val call = System.getProperty("call", "PushNotification.CheckPermission")
        val parameters = System.getProperty("url")?.let { mapOf("url" to it) } ?: emptyMap()
        println("$call $parameters -> ${BridgeFunctionRegistry.shared.get(call)!!.execute(parameters)}")
    }
}
