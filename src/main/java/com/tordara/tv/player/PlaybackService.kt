package com.tordara.tv.player

import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.tordara.tv.SettingsStore

/** Holds the one ExoPlayer behind a MediaSession; PlayerScreen drives it through a MediaController. */
class PlaybackService : MediaSessionService() {
    // Every HTTP request of the player goes through this factory, so its headers are the stream's.
    private val http = DefaultHttpDataSource.Factory()
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(this, http)))
            .build()
        session = MediaSession.Builder(this, player).setCallback(object : MediaSession.Callback {
            override fun onAddMediaItems(
                mediaSession: MediaSession,
                controller: MediaSession.ControllerInfo,
                mediaItems: MutableList<MediaItem>,
            ): ListenableFuture<MutableList<MediaItem>> {
                // The uri may not survive the trip from the controller: rebuild it from the request
                // metadata. MIME and DRM stay when they arrived; otherwise the player infers the type
                // from the uri.
                val items = mediaItems.map { it.buildUpon().setUri(it.requestMetadata.mediaUri).build() }
                // Headers come in the extras as "h:Name" -> value (see buildMediaItem).
                val extras = items.firstOrNull()?.requestMetadata?.extras
                http.setDefaultRequestProperties(
                    extras?.keySet().orEmpty().filter { it.startsWith("h:") }
                        .associate { it.removePrefix("h:") to extras?.getString(it).orEmpty() },
                )
                // 0 means no height cap.
                val maxHeight = SettingsStore.maxHeight.value.takeIf { it > 0 } ?: Int.MAX_VALUE
                mediaSession.player.trackSelectionParameters = mediaSession.player.trackSelectionParameters
                    .buildUpon().setMaxVideoSize(Int.MAX_VALUE, maxHeight).build()
                return Futures.immediateFuture(items.toMutableList())
            }
        }).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        session?.run { player.release(); release() }
        session = null
        super.onDestroy()
    }
}
