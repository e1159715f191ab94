/*
 * Holds the Laravel folder's path under the app's files directory. It also declares the native
 * calls that boot the PHP runtime, run Artisan command lines in it and shut it down.
 */
package com.meltetro.mobile.bridge

import android.content.Context
import java.io.File

/**
 * The embedded PHP runtime that runs the Laravel app.
 */
class PHPBridge(context: Context) {
    val laravelPath: String = File(context.filesDir, "laravel").absolutePath

    /** Boots the runtime from the given bootstrap file; 0 on success. */
    external fun nativeEphemeralBoot(bootstrapPath: String): Int

    /** Runs an Artisan command line in the booted runtime and returns its output. */
    external fun nativeEphemeralArtisan(command: String): String

    external fun nativeEphemeralShutdown()

    companion object {
        // Runs once, when the class is first used. The external methods cannot be called before
        // this library is loaded.
        init {
            System.loadLibrary("php")
        }
    }
}
