/*
 * Process-wide holder for the shared EGL context provider and the local and remote render bridges.
 */
package pl.meldador.intercom.video

import kotlinx.coroutines.flow.MutableStateFlow
import org.webrtc.EglBase

object VideoRenderers {
    @Volatile var contextProvider: (() -> EglBase.Context)? = null
        private set

    @Volatile var eglContext: EglBase.Context? = null

    val contextGeneration = MutableStateFlow(0L)

    fun configureContext(provider: (() -> EglBase.Context)?) {
        contextProvider = provider
        // Bumped on every call, null included, so observers can react to any provider change.
        contextGeneration.value = contextGeneration.value + 1L
    }

    val local = VideoRenderBridge()
    val remote = VideoRenderBridge()
}
