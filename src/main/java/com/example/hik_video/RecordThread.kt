/*
 * Captures 8 kHz mono 16-bit microphone audio and sends it over an HCNetSDK voice-talk handle on a
 * background thread. startRecord builds the AudioRecord and its echo, gain and noise effects when
 * missing, starts capture, then launches VoiceSendThread, which loops in voiceComSendData until
 * isRecord turns false. stopRecord clears the flag, joins the thread, then releases the recorder
 * and effects, so the next start builds them again. Only one instance exists, so only one
 * recording runs at a time.
 */
package com.example.hik_video

import android.media.AudioFormat.CHANNEL_IN_MONO
import android.media.AudioFormat.ENCODING_PCM_16BIT
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import com.hikvision.netsdk.HCNetSDK

class RecordThread private constructor(){
    // 音频对象
    private var audioRecorder: AudioRecord? = null
    private var bufferSizeInByte = 0
    /**
     * Written on the caller's thread and read by the send loop, hence volatile.
     */
    @Volatile private var isRecord = false
    private var lVoiceHandler = -1
    private var sendThread: Thread? = null


    // 硬件音频前处理：回声消除
    private var acousticEchoCanceler: AcousticEchoCanceler? = null

    // 硬件音频前处理：自动增益
    private var automaticGainControl: AutomaticGainControl? = null

    // 硬件音频前处理：降噪
    private var noiseSuppressor: NoiseSuppressor? = null

    companion object {
        private const val TAG = "OnlyAudioRecorder"

        private const val AudioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION // 录音源选择，VOICE_COMMUNICATION回声消除

        private const val SampleRate = 8000        // 采样率
        private const val Channel = CHANNEL_IN_MONO    // 通道
        private const val EncodingType = ENCODING_PCM_16BIT // 编码

        /**
         * Single process-wide instance, created on first use under a lock.
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { RecordThread() }
    }

    private fun initRecorder() {
        // 录音参数配置
        bufferSizeInByte = AudioRecord.getMinBufferSize(
            SampleRate, Channel, EncodingType)
        // 初始化录音对象
        audioRecorder = AudioRecord(
            AudioSource,
            SampleRate,
            Channel,
            EncodingType,
            bufferSizeInByte // 缓存大小
        )
    }


    // 启动录音
    fun startRecord(voiceHandler: Int): Int {
        // 防错处理，录音态则不重复录音
        if (isRecord) {
            // A second start while recording returns -1 and keeps the first handle.
            return -1
        }
        // 1 音频数据准备: 如果之前结束过录音，则必须实例化新的AudioRecord对象
        if (audioRecorder == null) {
            initRecorder()
        }
        // 2 开启硬件音频前处理
        if (acousticEchoCanceler == null) {
            // create returns null where the device lacks the effect; the ?. calls below then skip
            // it.
            acousticEchoCanceler = AcousticEchoCanceler.create(audioRecorder!!.audioSessionId)
        }
        acousticEchoCanceler?.setEnabled(true)
        if (automaticGainControl == null) {
            automaticGainControl = AutomaticGainControl.create(audioRecorder!!.audioSessionId)
        }
        automaticGainControl?.setEnabled(true)
        if (noiseSuppressor == null) {
            noiseSuppressor = NoiseSuppressor.create(audioRecorder!!.audioSessionId)
        }
        noiseSuppressor?.setEnabled(true)

       // 3 开始录音
       audioRecorder?.startRecording()
       isRecord = true
        lVoiceHandler = voiceHandler

       // 4 从内部缓存读取音频数据并开放给调用
       sendThread = VoiceSendThread().apply { start() } // 从AudioRecord类的内部缓存区读取数据
       return 0
    }

    // 停止录音
    fun stopRecord() {
        // The send loop ends before the recorder is released, so it never reads a released one.
        isRecord = false
        sendThread?.join()
        audioRecorder?.stop()
        audioRecorder?.release()
        audioRecorder = null
        // The effects are bound to this recorder's session; the next start creates them anew.
        acousticEchoCanceler?.release()
        automaticGainControl?.release()
        noiseSuppressor?.release()
        acousticEchoCanceler = null
        automaticGainControl = null
        noiseSuppressor = null
    }

    // 后台线程：读取录音数据并发送
    private inner class VoiceSendThread : Thread() {
        override fun run() {
            super.run()
            voiceComSendData()
        }
    }

    fun voiceComSendData(){
        while(isRecord){
            // Ends the loop if no recorder is set.
            val recorder = audioRecorder?:break
            // 160 samples at 8000 Hz are 20 ms of audio per send; both buffers are allocated anew
            // on each pass.
            val pcmBuffer = ShortArray(160)
            val ulawBuffer = ByteArray(160)
            // Blocks until samples arrive; numOfReadShort is the count actually read.
            val numOfReadShort: Int =  recorder.read(
                pcmBuffer,
                0,
                pcmBuffer.size
            )
            G711.linear2ulaw(
                pcmBuffer,
                0,
                ulawBuffer,
                numOfReadShort
            )
            // Sends the whole 160-byte buffer on the handle that startRecord stored.
            HCNetSDK.getInstance().NET_DVR_VoiceComSendData(
                lVoiceHandler,
                ulawBuffer, ulawBuffer.size)
        }
    }
}
