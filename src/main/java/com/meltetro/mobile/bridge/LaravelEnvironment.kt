/*
 * Creates the Laravel app's writable storage and cache folders under the path PHPBridge reports,
 * so a background run finds them already in place.
 */
package com.meltetro.mobile.bridge

import android.content.Context
import java.io.File

/**
 * The Laravel app's folder on the device.
 */
class LaravelEnvironment(private val context: Context) {

    /**
     * Prepares the Laravel app for a run without the UI: creates the folders it writes to.
     */
    fun initializeForBackground() {
        // Constructing PHPBridge here also loads its native library the first time the class is
        // used.
        val root = PHPBridge(context).laravelPath
        listOf("storage/framework/cache", "storage/framework/sessions", "storage/framework/views", "storage/logs", "bootstrap/cache")
            .forEach { File(root, it).mkdirs() }
    }
}
