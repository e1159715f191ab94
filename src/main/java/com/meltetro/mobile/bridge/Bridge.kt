/*
 * Defines the bridge's name-keyed calling convention. A function takes a parameter map and returns
 * a map, BridgeResponse builds the two usual response shapes, and the process-wide shared registry
 * maps names to functions.
 */
package com.meltetro.mobile.bridge

import java.util.concurrent.ConcurrentHashMap

/**
 * A native function that the PHP side calls through the bridge by its registered name.
 */
interface BridgeFunction {
    fun execute(parameters: Map<String, Any>): Map<String, Any>
}

/**
 * The responses a bridge function returns.
 */
object BridgeResponse {
    /**
     * Example: success(mapOf("url" to u)) gives {status=success, data={url=u}}.
     */
    fun success(data: Map<String, Any>): Map<String, Any> = mapOf("status" to "success", "data" to data)

    fun error(message: String): Map<String, Any> = mapOf("status" to "error", "message" to message)
}

/**
 * Bridge functions by name.
 */
class BridgeFunctionRegistry {
    private val functions = ConcurrentHashMap<String, BridgeFunction>()

    /**
     * Registering a name again replaces the earlier function, and get returns null for a name that
     * was never registered.
     */
    fun register(name: String, function: BridgeFunction) {
        functions[name] = function
    }

    fun get(name: String): BridgeFunction? = functions[name]

    companion object {
        val shared = BridgeFunctionRegistry()
    }
}
