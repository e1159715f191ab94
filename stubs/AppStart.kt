/*
 * The app's start in its host here, Robolectric (the README's start command): installs the token
 * service stand-in, launches MainActivity and makes one bridge call, -Dcall=<name> with -Durl=<url>.
 */
package com.meltetro.stubs

import com.meltetro.mobile.MainActivity
import com.meltetro.mobile.bridge.BridgeFunctionRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        TokenServiceRegistrar.install(RuntimeEnvironment.getApplication())
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val call = System.getProperty("call", "PushNotification.CheckPermission")
        val parameters = System.getProperty("url")?.let { mapOf("url" to it) } ?: emptyMap()
        println("$call $parameters -> ${BridgeFunctionRegistry.shared.get(call)!!.execute(parameters)}")
    }
}
