/*
 * Stand-in for the engine's native bridge, which is not served from Maven Central. Only the log
 * entry point is here: it writes the line to android.util.Log.
 */
package io.flutter.embedding.engine

import android.util.Log

object FlutterJNI {
    @JvmStatic
    fun a(message: String) {
        Log.i("FlutterJNI", message)
    }
}
