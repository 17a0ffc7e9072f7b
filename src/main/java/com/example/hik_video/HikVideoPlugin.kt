package com.example.hik_video

import android.os.Build
import androidx.annotation.NonNull
import com.hcnetsdk.jna.HCNetSDKJNAInstance
import com.hikvision.netsdk.HCNetSDK
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** HikVideoPlugin */
class HikVideoPlugin: FlutterPlugin, MethodCallHandler {
  /// The MethodChannel for the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel

  override fun onAttachedToEngine(
    @NonNull flutterPluginBinding: FlutterPluginBinding
  ) {
    // This channel only handles SDK-wide init and cleanup. Per-view calls use the channel created
    // in HikVideo.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "hik_video")
    channel.setMethodCallHandler(this)
      // This view type string must match the one Dart passes when creating the platform view.
      flutterPluginBinding.platformViewRegistry.registerViewFactory("plugins.hik_video/view",HikVideoFactory(flutterPluginBinding.binaryMessenger))
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "getPlatformVersion" -> {
        result.success("Android ${Build.VERSION.RELEASE}")
      }
      "initHikSDK" -> {
        result.success(initHikSDK())
      }
      "cleanupHikSDK" -> {
        result.success(cleanupHikSDK())
      }
      else -> {
        result.notImplemented()
      }
    }
  }

  override fun onDetachedFromEngine(@NonNull binding: FlutterPluginBinding) {
    // Only the handler is cleared. The SDK stays initialised until cleanupHikSDK or the last open
    // view's dispose cleans it up.
    channel.setMethodCallHandler(null)
  }

  /**
   * Must run before any login. HCNetSDK init is tried first, with the JNA instance as fallback.
   * Logging is then set on HCNetSDK even when only the JNA init succeeded.
   */
  private fun initHikSDK():Boolean{
      if(!HCNetSDK.getInstance().NET_DVR_Init()){
          if(!HCNetSDKJNAInstance.getInstance().NET_DVR_Init()){
              return false
          }
      }
    // 开启日志
    HCNetSDK.getInstance().NET_DVR_SetLogToFile(3,"/mnt/sdcard/sdklog/",true)
    return true
  }
  private fun cleanupHikSDK():Boolean{
    // Sdk资源释放
    if (!HCNetSDK.getInstance().NET_DVR_Cleanup()) {
      return false
    }
    return true
  }
}
