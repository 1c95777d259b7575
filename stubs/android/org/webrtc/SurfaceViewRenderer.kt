// Stand-in for org.webrtc (the WebRTC Android SDK): its native library cannot load in the host.
// There is no EGL here and nothing is drawn; the renderer is an ordinary SurfaceView.
package org.webrtc

import android.content.Context
import android.view.SurfaceView

interface EglBase {
    val eglBaseContext: EglBase.Context

    interface Context

    companion object {
        fun create(): EglBase = object : EglBase {
            override val eglBaseContext: EglBase.Context = object : EglBase.Context {}
        }
    }
}

class RendererCommon private constructor() {
    interface RendererEvents
}

class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink {
    private var eglContext: EglBase.Context? = null
    private var mirrored = false

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {
        eglContext = sharedContext
    }

    fun setMirror(mirror: Boolean) {
        mirrored = mirror
    }

    fun release() {
        eglContext = null
    }
}
