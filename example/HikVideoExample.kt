/*
 * Drives one whole camera session through the plug-in under Robolectric, acting as the Flutter
 * engine and the Dart app and printing each reply. After attaching the plug-in and initialising
 * the SDK on hik_video, it makes view 0 and drives the camera on that view's channel from login
 * through preview, sound and voice talk back to logout. It then disposes the view and cleans up.
 */
package com.example.hik_video

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformViewRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

const val NOT_IMPLEMENTED = "notImplemented"
const val NO_REPLY = "no reply"

/** Sends a call as the Dart app's invokeMethod does and gives its reply, or says that none came. */
fun BinaryMessenger.invoke(channel: String, method: String, args: Map<String, Any?>? = null): Any? {
    // Starts as NO_REPLY and keeps that value if the handler never answers. Reading it right after
    // send works only because the messenger replies before send returns.
    var reply: Any? = NO_REPLY
    send(channel, MethodCall(method, args), object : MethodChannel.Result {
        override fun success(result: Any?) { reply = result }
        override fun notImplemented() { reply = NOT_IMPLEMENTED }
    })
    return reply
}

/** Plays the Flutter engine and the Dart app: attaches the plug-in, shows one camera view and drives it. */
@RunWith(RobolectricTestRunner::class)
class HikVideoExample {
    private val messenger = BinaryMessenger()

    private fun send(channel: String, method: String, args: Map<String, Any?>? = null) =
        messenger.invoke(channel, method, args).also { println("$channel $method -> $it") }

    @Test
    fun run() {
        val registry = PlatformViewRegistry()
        HikVideoPlugin().onAttachedToEngine(FlutterPluginBinding(messenger, registry))
        send("hik_video", "getPlatformVersion")
        send("hik_video", "initHikSDK")
        val view = registry.createView("plugins.hik_video/view", RuntimeEnvironment.getApplication(), 0, null)!!
        val camera = "hik_video_controller0"
        // Each hik.* system property, set with -D, overrides the default device address, port,
        // account or volume.
        val userID = send(camera, "login_HikDev", mapOf(
            "ip" to System.getProperty("hik.ip", "127.0.0.1"),
            "port" to System.getProperty("hik.port", "8000").toInt(),
            "user" to System.getProperty("hik.user", "admin"),
            "password" to System.getProperty("hik.password", "12345")))
        send(camera, "realPlay_HikDev")
        send(camera, "openCloseSound")
        send(camera, "adjustVolume", mapOf("volume" to System.getProperty("hik.volume", "50").toInt()))
        send(camera, "getCurrentAudioCompress")
        send(camera, "startVoiceCom")
        // Leaves voice talk running briefly so some audio is sent before it is stopped.
        Thread.sleep(500)
        for (method in listOf("stopVoiceCom", "openCloseSound", "stopRealPlay_HikDev")) send(camera, method)
        send(camera, "logout_HikDev", mapOf("userID" to userID))
        view.dispose()
        send("hik_video", "cleanupHikSDK")
    }
}
