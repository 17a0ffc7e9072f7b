/*
 * Builds a HikVideo for each platform view Flutter creates, sharing the plugin's messenger and
 * passing the creation arguments on as a nullable map.
 */
package com.example.hik_video

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class HikVideoFactory(val messenger : BinaryMessenger) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val creationParams = args as Map<String?, Any?>?
        return  HikVideo(context, messenger, viewId, creationParams)
    }
}
