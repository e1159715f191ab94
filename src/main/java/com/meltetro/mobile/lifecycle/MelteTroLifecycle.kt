/*
 * A process-wide publish and subscribe hub keyed by event name. post calls each listener for that
 * name synchronously, on the posting thread, in subscription order.
 */
package com.meltetro.mobile.lifecycle

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * App lifecycle events: listeners registered for an event name get each map posted under it.
 */
object MelteTroLifecycle {
    private val listeners = ConcurrentHashMap<String, MutableList<(Map<String, Any>) -> Unit>>()

    fun subscribe(event: String, listener: (Map<String, Any>) -> Unit) {
        listeners.getOrPut(event) { CopyOnWriteArrayList() }.add(listener)
    }

    fun post(event: String, data: Map<String, Any>) {
        // An event with no listeners does nothing. The copy-on-write list iterates a snapshot, so
        // a listener added during a post first hears the next post.
        listeners[event]?.forEach { it(data) }
    }
}
