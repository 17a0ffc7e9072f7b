/*
 * Shows one device's live video as a Flutter platform view and answers the Dart side's calls on a
 * channel of its own. login_HikDev comes first: it stores the user ID that preview,
 * audio-compression queries and voice talk pass to HCNetSDK. realPlay_HikDev then stores the
 * preview handle that stopping, sound toggling and volume act on. Voice talk hands its handle to
 * the shared RecordThread, which sends microphone audio until stopVoiceCom.
 */
package com.example.hik_video

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.util.Log
import android.view.SurfaceView
import com.hcnetsdk.jna.HCNetSDKJNAInstance
import com.hikvision.netsdk.HCNetSDK
import com.hikvision.netsdk.NET_DVR_COMPRESSION_AUDIO
import com.hikvision.netsdk.NET_DVR_DEVICEINFO_V30
import com.hikvision.netsdk.NET_DVR_PREVIEWINFO
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

class HikVideo(
    context: Context,
    messenger: BinaryMessenger,
    viewId: Int,
    args: Map<String?, Any?>?
): PlatformView ,  MethodChannel.MethodCallHandler {
    private val playView = SurfaceView(context)
    /**
     * Each view gets its own channel by suffixing the view ID, so viewId 3 listens on
     * hik_video_controller3 and several views can be controlled separately.
     */
    private var methodChannel: MethodChannel = MethodChannel(messenger, "hik_video_controller$viewId")
    private val TAG = "HikVideo"

    // region 声明相关参数
    private var lUserID = -1
    /**
     * Preview handle from NET_DVR_RealPlay_V40; stays -1 until realPlayHikDev runs.
     */
    private var lRealHandle = -1
    /**
     * Voice-talk handle; dispose stops voice talk only when this is 0 or more.
     */
    private var lVoiceHandler = -1
    private var mStartChan = 0
    private var mChanNum = 0
    private var isOpenSound = false
    /**
     * One recorder object serves every view, so all views share one microphone loop.
     */
    private val recordThread = RecordThread.instance

    // endregion

    init {
        // Draws the surface above the window that holds it.
        playView.setZOrderOnTop(true)
        playView.setBackgroundColor(Color.BLACK)
        playView.holder.setFormat(PixelFormat.TRANSLUCENT)
        methodChannel.setMethodCallHandler(this)
        openViews++
    }
    override fun getView(): SurfaceView {
        return playView
    }

    /**
     * Stops this view's preview and voice talk, logs out the stored session and clears the channel
     * handler. The last open view then cleans up the shared HCNetSDK instance that HikVideoPlugin
     * initialised.
     */
    override fun dispose() {
        stopRealPlayHikDev()
        if (lVoiceHandler >= 0) stopVoiceCom()
        logoutHikDev(lUserID)
        methodChannel.setMethodCallHandler(null)
        if (--openViews == 0) HCNetSDK.getInstance().NET_DVR_Cleanup()
    }

    /**
     * Method names map to helpers whose return values are sent back as replies; unknown names get
     * notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "login_HikDev" -> {
                val ip = call.argument<String>("ip")
                val port = call.argument<Int>("port")
                val user = call.argument<String>("user")
                val password = call.argument<String>("password")
                if(ip != null && port != null && user!=null && password!=null){
                    result.success(loginHikDev(ip, port, user, password))
                }
            }
            "realPlay_HikDev"  ->{
                result.success(realPlayHikDev())
            }
            "stopRealPlay_HikDev" ->{
                result.success(stopRealPlayHikDev())
            }
            "logout_HikDev" -> {
                val userID = call.argument<Int>("userID")
                if(userID != null){
                    result.success(logoutHikDev(userID))
                }
            }
            "adjustVolume" -> {
                val volume = call.argument<Int>("volume")
                if(volume!= null){
                    // toShort keeps only the low 16 bits, so the Dart value 40000 arrives as the
                    // Short -25536, and both -1 and 65535 arrive as -1.
                    result.success(adjustVolume(if(volume<0)  (volume+65536).toShort() else volume.toShort()))
                }
            }
            "getCurrentAudioCompress" -> {
                result.success(getCurrentAudioCompress())
            }
            "startVoiceCom" -> {
                result.success(startVoiceCom())
            }
            "stopVoiceCom" -> {
                result.success(stopVoiceCom())
            }
            "openCloseSound" -> {
                result.success(openCloseSound())
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Returns the SDK's user ID, or -1 after logging the SDK error code when login fails; a
     * successful ID is kept in lUserID.
     */
    private fun loginHikDev(ip: String, port: Int, user: String, password: String):Int{
        val mDeviceInfo = NET_DVR_DEVICEINFO_V30()
        //  注册设备
        val loginStatus = HCNetSDK.getInstance().NET_DVR_Login_V30(
            ip,
            port,
            user,
            password,
            mDeviceInfo);
        //判断登录是否成功
        if (loginStatus < 0) {
            Log.e(TAG, "NET_DVR_Login is failed!Err:"
                    + HCNetSDK.getInstance().NET_DVR_GetLastError());
            return  -1
        }
        if(loginStatus >= 0){
            mStartChan = mDeviceInfo.byStartChan.toInt()
            mChanNum = mDeviceInfo.byChanNum.toInt()
        }else if (mDeviceInfo.byIPChanNum > 0) {
            mStartChan = mDeviceInfo.byStartDChan.toInt()
            mChanNum = mDeviceInfo.byIPChanNum + mDeviceInfo.byHighDChanNum * 256
        }

        Log.i(TAG, "NET_DVR_Login is Successful!")
        lUserID = loginStatus
        return loginStatus
    }
    private fun realPlayHikDev():Int{
        val previewinfo = NET_DVR_PREVIEWINFO()
        // Preview opens channel 1 with stream type 0 in blocking mode.
        previewinfo.lChannel = 1
        previewinfo.dwStreamType = 0
        previewinfo.bBlocked = 1
        previewinfo.hHwnd = playView.holder
        // Uses the user ID stored at login; the returned handle replaces any earlier one, so only
        // the latest preview is reachable through this view.
        lRealHandle = HCNetSDK.getInstance().NET_DVR_RealPlay_V40(lUserID,previewinfo,null)
        return lRealHandle
    }
    private fun stopRealPlayHikDev():Boolean{
        return HCNetSDK.getInstance().NET_DVR_StopRealPlay(lRealHandle)
    }
    /**
     * Logs out the ID passed in, not necessarily lUserID; dispose passes lUserID, which is -1 if
     * login never succeeded.
     */
    private fun logoutHikDev(userID:Int):Boolean{
        val logoutResult = HCNetSDK.getInstance().NET_DVR_Logout_V30(userID)
        Log.i(TAG, "账户注销${logoutResult}${userID}")
        return logoutResult
    }
    private fun getCurrentAudioCompress():Boolean{
        val audioCompress = NET_DVR_COMPRESSION_AUDIO()
        val current = HCNetSDK.getInstance().NET_DVR_GetCurrentAudioCompress(lUserID,audioCompress)
        Log.i(TAG, "获取当前生效音频$current")
        return current
    }
    /**
     * Opens voice talk on channel 1. The handle is stored for stopVoiceCom and, when the SDK gave
     * one, passed to the shared RecordThread, which sends microphone audio on it.
     */
    private fun startVoiceCom():Int{
        // Talk opens on channel 1 of the logged-in user; the callback body is empty, so audio
        // received from the device is dropped here.
        val status  = HCNetSDK.getInstance().NET_DVR_StartVoiceCom_MR_V30(lUserID,1) { handle, pDataBuffer, dataType, datalength ->

        }
        Log.i(TAG, "启动语音$status")
        lVoiceHandler = status
        // Only a handle of 0 or more starts the recorder; a negative status goes back to Dart
        // without recording.
        if (lVoiceHandler >= 0) recordThread.startRecord(lVoiceHandler)
        return status
    }
    private fun stopVoiceCom():Boolean{
        val status = HCNetSDK.getInstance().NET_DVR_StopVoiceCom(lVoiceHandler)
        Log.i(TAG, "停止语音$status")
        // Waits for the send loop to end and releases the microphone, whatever the SDK call
        // returned.
        recordThread.stopRecord()
        return status
    }
    private fun openCloseSound(): Boolean{
        // Opening binds sound to the current preview handle through the JNA instance; closing
        // takes no handle. The reply is the new state.
        if(isOpenSound){
            HCNetSDKJNAInstance.getInstance()
                .NET_DVR_CloseSound()
            isOpenSound = false
        } else{
            HCNetSDKJNAInstance.getInstance()
                .NET_DVR_OpenSound(lRealHandle)
            isOpenSound = true
        }
        Log.i(TAG, "开启声音$isOpenSound")
        return isOpenSound
    }
    /**
     * 调整音量
     * @param wVolume 音量
     */
    private fun adjustVolume(wVolume:Short):Boolean{
        Log.i(TAG, "音量${wVolume}")
        // Acts on the current preview handle, so it depends on realPlay_HikDev having succeeded.
        return HCNetSDKJNAInstance.getInstance()
            .NET_DVR_Volume(lRealHandle, wVolume)
    }

    companion object {
        // Views created and not yet disposed; the SDK is shared by all of them.
        private var openViews = 0
    }
}
