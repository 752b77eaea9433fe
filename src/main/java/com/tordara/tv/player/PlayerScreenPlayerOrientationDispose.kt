/*
 * Cleanup for the player screen's orientation effect, run when that effect leaves composition;
 * with a null activity it does nothing.
 */
package com.tordara.tv.player

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class PlayerScreenPlayerOrientationDispose(
    private val activity: Activity?,           // Host activity
) : DisposableEffectResult {

    override fun dispose() {
        // Restore the default orientation and show the system bars again.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        activity?.let { act ->
            val window = act.window
            // The insets controller works on the activity window's decor view, and the system bars
            // type covers both the status and navigation bars.
            WindowInsetsControllerCompat(window, window.decorView)
                .show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
