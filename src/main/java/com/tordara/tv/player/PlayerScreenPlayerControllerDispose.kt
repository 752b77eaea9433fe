/*
 * Cleanup for the player screen's media controller, run when its Compose effect leaves
 * composition.
 */
package com.tordara.tv.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController
import com.google.common.util.concurrent.ListenableFuture

class PlayerScreenPlayerControllerDispose(
    private val future: ListenableFuture<MediaController>,
    private val controllerState: MutableState<MediaController?>,
    private val listener: PlayerScreenPlayerListener,
) : DisposableEffectResult {

    override fun dispose() {
        // Only a controller that has already connected is detached and stopped; runCatching keeps
        // a throwing call from skipping the future release below.
        controllerState.value?.let { controller ->
            runCatching { controller.removeListener(listener) }
            runCatching { controller.stop() }
        }
        MediaController.releaseFuture(future)
        // Cleared last so that readers of this state stop using the released controller.
        controllerState.value = null
    }
}
