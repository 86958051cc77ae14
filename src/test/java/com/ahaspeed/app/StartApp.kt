/*
 * Starts MainActivity under Robolectric and prints the handler's answer to a short list of calls,
 * one line per call, to be read by hand. Nothing is asserted, so it passes unless an exception is
 * thrown.
 */
package com.ahaspeed.app

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The app's start under Robolectric, with a few calls from the Dart side's place; not a test. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // init leaves out device_model and device_os_version. tunnel_property then reads
        // device_brand back from what init stored.
        val calls = listOf(
            MethodCall("init", mapOf("app" to "ahaspeed", "device_name" to "Pixel", "device_brand" to "Google")),
            MethodCall("tunnel_property", mapOf("key" to "device_brand")),
            MethodCall("get_tunnel_version", null),
            MethodCall("get_status", null),
        )
        for (call in calls) {
            // Calls go out in list order. Each line is printed from inside its Result, so a
            // handler that answers later prints after the loop has moved on.
            activity.flutterEngine!!.dartExecutor.binaryMessenger.send(MainActivity.CHANNEL, call, object : MethodChannel.Result {
                override fun success(result: Any?) = println("${call.method} -> $result")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    println("${call.method} -> error $errorCode: $errorMessage")
                override fun notImplemented() = println("${call.method} -> not implemented")
            })
        }
    }
}
