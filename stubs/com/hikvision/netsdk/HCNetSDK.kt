// Stands in for the camera vendor's SDK and the one-channel camera behind it: state in memory, no device.
package com.hikvision.netsdk

import android.view.SurfaceHolder

class NET_DVR_DEVICEINFO_V30 {
    var byStartChan: Byte = 0
    var byChanNum: Byte = 0
    var byIPChanNum: Byte = 0
    var byStartDChan: Byte = 0
    var byHighDChanNum: Byte = 0
}

class NET_DVR_PREVIEWINFO {
    var lChannel = 0
    var dwStreamType = 0
    var bBlocked = 0
    var hHwnd: SurfaceHolder? = null
}

class NET_DVR_COMPRESSION_AUDIO

/** Receives the camera's audio during voice talk. */
fun interface VoiceDataCallback {
    fun onVoiceData(handle: Int, pDataBuffer: ByteArray, dataType: Int, datalength: Int)
}

class HCNetSDK private constructor() {
    private var initialised = false
    private var lastError = 0
    private var nextUser = 0
    private var nextHandle = 0
    private val users = mutableSetOf<Int>()
    private val previews = mutableMapOf<Int, Int>() // handle to user id
    private val voices = mutableMapOf<Int, Int>() // handle to user id
    private val frames = mutableMapOf<Int, ByteArray>()
    private var soundOn = false
    private var volume: Short = 0

    /** Gives ok back; a refusal keeps its error for NET_DVR_GetLastError. */
    private fun allowed(ok: Boolean, error: Int): Boolean {
        if (!ok) lastError = error
        return ok
    }

    private fun open(handles: MutableMap<Int, Int>, user: Int): Int {
        handles[nextHandle] = user
        return nextHandle++
    }

    @Synchronized fun NET_DVR_Init(): Boolean {
        initialised = true
        return true
    }

    @Synchronized fun NET_DVR_Cleanup(): Boolean {
        if (!allowed(initialised, NOT_INITIALISED)) return false
        users.clear(); previews.clear(); voices.clear(); frames.clear()
        soundOn = false
        initialised = false
        return true
    }

    /**
     * This stub only checks the init flag and writes no log, unlike the real SDK, which logs to
     * the given directory.
     */
    @Synchronized fun NET_DVR_SetLogToFile(level: Int, dir: String, autoDelete: Boolean) = allowed(initialised, NOT_INITIALISED)

    @Synchronized fun NET_DVR_GetLastError() = lastError

    /**
     * Accepts any address and credentials without contacting a device, unlike the real SDK, whose
     * login answers -1 when the device refuses or can't be reached.
     */
    @Synchronized fun NET_DVR_Login_V30(ip: String, port: Int, user: String, password: String, info: NET_DVR_DEVICEINFO_V30): Int {
        if (!allowed(initialised, NOT_INITIALISED)) return -1
        info.byStartChan = CHANNEL.toByte()
        info.byChanNum = 1
        users += nextUser
        return nextUser++
    }

    @Synchronized fun NET_DVR_Logout_V30(id: Int): Boolean {
        if (!allowed(users.remove(id), NOT_LOGGED_IN)) return false
        previews.values.removeAll(setOf(id))
        voices.values.removeAll(setOf(id))
        return true
    }

    @Synchronized fun NET_DVR_RealPlay_V40(id: Int, info: NET_DVR_PREVIEWINFO, callback: Any?): Int {
        lastError = when {
            id !in users -> NOT_LOGGED_IN
            info.lChannel != CHANNEL -> NO_SUCH_CHANNEL
            info.hHwnd == null -> NO_WINDOW
            else -> return open(previews, id)
        }
        return -1
    }

    @Synchronized fun NET_DVR_StopRealPlay(handle: Int) = allowed(previews.remove(handle) != null, NO_PREVIEW)

    @Synchronized fun NET_DVR_OpenSound(handle: Int): Boolean {
        if (!allowed(handle in previews, NO_PREVIEW)) return false
        soundOn = true
        return true
    }

    @Synchronized fun NET_DVR_CloseSound(): Boolean {
        val wasOn = allowed(soundOn, SOUND_OFF)
        soundOn = false
        return wasOn
    }

    @Synchronized fun NET_DVR_Volume(handle: Int, volume: Short): Boolean {
        if (!allowed(handle in previews, NO_PREVIEW)) return false
        this.volume = volume
        return true
    }

    /**
     * Leaves audio unfilled, whereas the real SDK writes the device's audio encoding into it.
     */
    @Synchronized fun NET_DVR_GetCurrentAudioCompress(id: Int, audio: NET_DVR_COMPRESSION_AUDIO) = allowed(id in users, NOT_LOGGED_IN)

    /**
     * Never calls callback, so no camera audio arrives, unlike the real SDK.
     */
    @Synchronized fun NET_DVR_StartVoiceCom_MR_V30(id: Int, channel: Int, callback: VoiceDataCallback): Int =
        if (allowed(id in users, NOT_LOGGED_IN)) open(voices, id) else -1

    @Synchronized fun NET_DVR_VoiceComSendData(handle: Int, data: ByteArray, length: Int): Boolean {
        if (!allowed(handle in voices, NO_VOICE_TALK)) return false
        frames[handle] = data.copyOf(length)
        return true
    }

    @Synchronized fun NET_DVR_StopVoiceCom(handle: Int) = allowed(voices.remove(handle) != null, NO_VOICE_TALK)

    /** The latest frame that the camera received on a voice talk handle. */
    @Synchronized fun voiceFrame(handle: Int): ByteArray? = frames[handle]

    companion object {
        const val CHANNEL = 1
        const val NOT_INITIALISED = 1
        const val NOT_LOGGED_IN = 2
        const val NO_SUCH_CHANNEL = 3
        const val NO_WINDOW = 4
        const val NO_PREVIEW = 5
        const val SOUND_OFF = 6
        const val NO_VOICE_TALK = 7

        private val instance = HCNetSDK()

        fun getInstance() = instance
    }
}
