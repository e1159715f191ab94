/*
 * Stand-in for Firebase Cloud Messaging's token service, which can't be reached here: the
 * FirebaseInstanceIdInternal component that firebase-messaging asks for its token. It makes one token per
 * installation and keeps it. The tests and the README's start install it before FirebaseApp starts.
 */
package com.meltetro.stubs

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentDiscoveryService
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.components.Dependency
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal
import org.robolectric.Shadows.shadowOf
import java.util.UUID

class TokenServiceStandIn(context: Context) : FirebaseInstanceIdInternal {
    private val prefs = context.getSharedPreferences("token_service_stand_in", Context.MODE_PRIVATE)
    private val listeners = mutableListOf<FirebaseInstanceIdInternal.NewTokenListener>()

    /**
     * Throws here, whereas Firebase's instance ID service returns the instance ID.
     */
    override fun getId(): String = throw UnsupportedOperationException("not called by firebase-messaging")

    @Synchronized
    override fun getToken(): String = prefs.getString("token", null)
        ?: UUID.randomUUID().toString().also { token ->
            prefs.edit().putString("token", token).apply()
            listeners.forEach { it.onNewToken(token) }
        }

    /**
     * Completes at once with the stored or newly made token, unlike Firebase's task, which
     * finishes after a server round trip.
     */
    override fun getTokenTask(): Task<String> = Tasks.forResult(token)

    /**
     * Ignores senderId and scope and drops the one stored token whatever they name.
     */
    override fun deleteToken(senderId: String, scope: String) {
        prefs.edit().remove("token").apply()
    }

    override fun addNewTokenListener(listener: FirebaseInstanceIdInternal.NewTokenListener) {
        listeners.add(listener)
    }
}

class TokenServiceRegistrar : ComponentRegistrar {
    override fun getComponents(): List<Component<*>> = listOf(
        Component.builder(FirebaseInstanceIdInternal::class.java)
            .add(Dependency.required(Context::class.java))
            .factory { TokenServiceStandIn(it.get(Context::class.java)) }
            .build()
    )

    companion object {
        /** Names this registrar in ComponentDiscoveryService's meta-data, as a manifest merge would. */
        fun install(context: Context) {
            val service = ComponentName(context, ComponentDiscoveryService::class.java)
            val info = context.packageManager.getServiceInfo(service, PackageManager.GET_META_DATA)
            info.metaData.putString(
                "com.google.firebase.components:" + TokenServiceRegistrar::class.java.name,
                ComponentRegistrar::class.java.name
            )
            shadowOf(context.packageManager).addOrUpdateService(info)
        }
    }
}
