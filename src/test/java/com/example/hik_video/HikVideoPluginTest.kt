/*
 * Tests each channel reply of the plug-in against the in-memory SDK stub, with a fresh messenger,
 * view registry and attached plug-in per test. SDK-wide calls go to hik_video, and camera calls go
 * to hik_video_controller plus a view id, a channel that answers only once that view exists. Views
 * made here are recorded until disposed, so cleanUp can dispose whatever is left.
 */
package com.example.hik_video

import android.os.Build
import android.view.SurfaceView
import com.hikvision.netsdk.HCNetSDK
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewRegistry
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class HikVideoPluginTest {
    private val messenger = BinaryMessenger()
    private val registry = PlatformViewRegistry()
    private val binding = FlutterPluginBinding(messenger, registry)
    private val plugin = HikVideoPlugin().apply { onAttachedToEngine(binding) }
    private val views = mutableListOf<PlatformView>()

    private fun view(id: Int = 0) =
        registry.createView("plugins.hik_video/view", RuntimeEnvironment.getApplication(), id, null)!!.also { views += it }

    /**
     * Drops the view from the list first so cleanUp doesn't dispose it a second time.
     */
    private fun dispose(view: PlatformView) {
        views -= view
        view.dispose()
    }

    private fun sdk(method: String) = messenger.invoke("hik_video", method)

    private fun camera(method: String, args: Map<String, Any?>? = null, id: Int = 0) =
        messenger.invoke("hik_video_controller$id", method, args)

    private fun login(id: Int = 0) = camera("login_HikDev",
        mapOf("ip" to "127.0.0.1", "port" to 8000, "user" to "admin", "password" to "12345"), id)

    /**
     * Makes view 0 first so its channel exists, and initialises before login, which otherwise
     * answers -1.
     */
    private fun loggedIn(): Int {
        view()
        sdk("initHikSDK")
        return login() as Int
    }

    /**
     * Polls every 10 ms for up to 5 s, since the frame may reach the stub after startVoiceCom has
     * replied. Gives null if none came.
     */
    private fun frameOn(handle: Int): ByteArray? {
        val deadline = System.currentTimeMillis() + 5000
        while (HCNetSDK.getInstance().voiceFrame(handle) == null && System.currentTimeMillis() < deadline) Thread.sleep(10)
        return HCNetSDK.getInstance().voiceFrame(handle)
    }

    @After
    fun cleanUp() {
        views.forEach { it.dispose() }
        // The stub SDK is a shared singleton, so its users, handles, frames and init flag are
        // cleared here to keep tests apart.
        HCNetSDK.getInstance().NET_DVR_Cleanup()
    }

    @Test
    fun platformVersion() {
        assertEquals("Android ${Build.VERSION.RELEASE}", sdk("getPlatformVersion"))
    }

    @Test
    fun initThenCleanup() {
        assertEquals(true, sdk("initHikSDK"))
        assertEquals(true, sdk("cleanupHikSDK"))
        assertEquals(false, sdk("cleanupHikSDK"))
    }

    @Test
    fun eachViewAnswersOnItsOwnChannel() {
        assertTrue(view(3).getView() is SurfaceView)
        view(7)
        sdk("initHikSDK")
        login(7)
        assertEquals(true, camera("getCurrentAudioCompress", id = 7))
        assertEquals(false, camera("getCurrentAudioCompress", id = 3))
        // No view 5 exists, so nothing handles that channel and the messenger answers
        // notImplemented.
        assertEquals(NOT_IMPLEMENTED, camera("getCurrentAudioCompress", id = 5))
    }

    @Test
    fun loginAndLogout() {
        view()
        assertEquals(-1, login())
        sdk("initHikSDK")
        val userID = login() as Int
        assertTrue(userID >= 0)
        // Without a password the handler never answers, so the helper gives NO_REPLY.
        assertEquals(NO_REPLY, camera("login_HikDev", mapOf("ip" to "127.0.0.1", "port" to 8000, "user" to "admin")))
        assertEquals(true, camera("logout_HikDev", mapOf("userID" to userID)))
        assertEquals(false, camera("logout_HikDev", mapOf("userID" to userID)))
    }

    @Test
    fun realPlayAndStop() {
        view()
        sdk("initHikSDK")
        assertEquals(-1, camera("realPlay_HikDev"))
        login()
        assertTrue(camera("realPlay_HikDev") as Int >= 0)
        assertEquals(true, camera("stopRealPlay_HikDev"))
        assertEquals(false, camera("stopRealPlay_HikDev"))
    }

    @Test
    fun soundAndVolume() {
        loggedIn()
        camera("realPlay_HikDev")
        assertEquals(true, camera("openCloseSound"))
        assertEquals(false, camera("openCloseSound"))
        assertEquals(true, camera("adjustVolume", mapOf("volume" to 60)))
        // A negative volume still succeeds, because the stub checks only that a preview is open.
        assertEquals(true, camera("adjustVolume", mapOf("volume" to -5)))
        camera("stopRealPlay_HikDev")
        assertEquals(false, camera("adjustVolume", mapOf("volume" to 60)))
    }

    @Test
    fun audioCompressNeedsLogin() {
        view()
        sdk("initHikSDK")
        assertEquals(false, camera("getCurrentAudioCompress"))
        login()
        assertEquals(true, camera("getCurrentAudioCompress"))
    }

    @Test
    fun voiceTalkSendsMicrophoneAsMuLaw() {
        val samples = shortArrayOf(0, 1000, -1000, 32767, -32768)
        val microphone = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                for (i in 0 until size) data[offset + i] = samples[i % samples.size]
                return size
            }
        }
        ShadowAudioRecord.setSourceProvider { microphone }
        view()
        sdk("initHikSDK")
        assertEquals(-1, camera("startVoiceCom"))
        login()
        val handle = camera("startVoiceCom") as Int
        // These are the mu-law bytes of the five samples: 0 gives 0xFF, 1000 and -1000 give 0xCE
        // and 0x4E, and both extremes clip, giving 0x80 and 0x00. Each read restarts the pattern,
        // and 160 bytes hold it 32 times.
        val muLaw = byteArrayOf(0xFF.toByte(), 0xCE.toByte(), 0x4E, 0x80.toByte(), 0x00)
        assertArrayEquals(ByteArray(160) { muLaw[it % muLaw.size] }, frameOn(handle))
        assertEquals(true, camera("stopVoiceCom"))
    }

    @Test
    fun disposeStopsTheViewAndCleansUpAfterTheLast() {
        val view = view()
        val other = view(1)
        sdk("initHikSDK")
        val userID = login()
        camera("realPlay_HikDev")
        camera("startVoiceCom")
        dispose(view)
        // Disposing view 0 removed its channel and logged its user out, so view 1 can't log that
        // ID out. The SDK stays initialised while view 1 lives.
        assertEquals(NOT_IMPLEMENTED, camera("getCurrentAudioCompress"))
        assertEquals(false, camera("logout_HikDev", mapOf("userID" to userID), 1))
        assertTrue(login(1) as Int >= 0)
        assertNotNull(frameOn(camera("startVoiceCom", id = 1) as Int))
        dispose(other)
        view()
        // Once the last view is gone the SDK has been cleaned up, so a new view's login answers -1
        // until initHikSDK.
        assertEquals(-1, login())
    }

    @Test
    fun unknownMethodsAndDetachedPlugin() {
        view()
        assertEquals(NOT_IMPLEMENTED, sdk("startHikSDK"))
        assertEquals(NOT_IMPLEMENTED, camera("zoom_HikDev"))
        plugin.onDetachedFromEngine(binding)
        // Detaching removed the handlers, so even getPlatformVersion goes unanswered by the
        // plug-in.
        assertEquals(NOT_IMPLEMENTED, sdk("getPlatformVersion"))
    }
}
