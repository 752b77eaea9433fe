/*
 * Loads a channel's play details by id, optionally plays one pre-roll ad, then plays the channel
 * through a MediaController connected to PlaybackService. PlayerScreen moves from Loading to Ready
 * or Error, and Ready hands the channel to ChannelWithPreroll. ChannelWithPreroll moves its phase
 * from "check" to "ad" or "channel". The ad plays on its own local ExoPlayer, while the channel
 * goes through the controller using the item built by buildMediaItem. Player keeps its playing,
 * buffering and error values in state holders that its listener receives and its overlays read,
 * and it also runs fullscreen, control auto-hide, a heartbeat loop, favourites and recording.
 * Controls and RecPill draw over the video, and RecPill reads the shared RecordingState flows.
 */
package com.tordara.tv.player

import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.StopCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.tordara.tv.FavoritesStore
import com.tordara.tv.SettingsStore
import com.tordara.tv.data.Ad
import com.tordara.tv.data.Api
import com.tordara.tv.data.HeartbeatBody
import com.tordara.tv.data.PlayChannel
import com.tordara.tv.data.TrackingService
import com.tordara.tv.ui.Wordmark
import com.tordara.tv.ui.shareText
import com.tordara.tv.ui.theme.Accent
import com.tordara.tv.ui.theme.Teal
import com.tordara.tv.ui.theme.TextMain
import com.tordara.tv.ui.theme.TextMuted
import com.google.common.util.concurrent.MoreExecutors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shows a spinner, an error panel or the player for one channel id. The fetch is keyed on
 * channelId, so a new id cancels the running request and starts another. state is remembered
 * without a key, so on a new id it keeps showing the previous result until the new request
 * finishes.
 */
@Composable
fun PlayerScreen(channelId: String, onBack: () -> Unit) {
    var state by remember { mutableStateOf<PlayState>(PlayState.Loading) }
    LaunchedEffect(channelId) {
        state = try {
            val res = Api.service.play(channelId)
            val ch = res.channel
            // All three checks must pass. For example, success=true with a blank streamUrl still
            // ends in Error, showing res.message or "Stream not available" when that message is
            // blank.
            if (res.success && ch != null && ch.streamUrl.isNotBlank()) PlayState.Ready(ch)
            else PlayState.Error(res.message.ifBlank { "Stream not available" })
        } catch (e: Exception) {
            // Any exception from the request ends up here, and a null message falls back to the
            // fixed text.
            PlayState.Error(e.message ?: "Could not load stream")
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        // Reading state into s lets the Error and Ready branches use their smart-cast fields,
        // which a delegated property does not allow.
        when (val s = state) {
            PlayState.Loading -> {
                CircularProgressIndicator(color = Accent, modifier = Modifier.align(Alignment.Center))
                // Loading and Error get their own back button, because only the Ready path draws
                // player controls that include one.
                BackChip(onBack)
            }
            is PlayState.Error -> {
                Column(
                    Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("Can't play this channel", color = TextMain, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    Text(s.msg, color = TextMuted, fontSize = 13.sp)
                    Spacer(Modifier.height(14.dp))
                    Button(onClick = onBack) { Text("Back") }
                }
                BackChip(onBack)
            }
            is PlayState.Ready -> ChannelWithPreroll(s.channel, onBack)
        }
    }
}

/** Pre-roll gating: if AdState allows it, fetch the next ad and play it before the channel.
 *  The channel plays directly when there's no ad. */
@Composable
private fun ChannelWithPreroll(channel: PlayChannel, onBack: () -> Unit) {
    // Remembered per channel.id, so another channel starts again at "check". Any value other than
    // "ad" or "channel" shows the spinner.
    var phase by remember(channel.id) { mutableStateOf("check") } // check | ad | channel
    var ad by remember(channel.id) { mutableStateOf<Ad?>(null) }

    LaunchedEffect(channel.id) {
        // When AdState.shouldShow() is false, no ad request is made at all.
        if (!AdState.shouldShow()) { phase = "channel"; return@LaunchedEffect }
        // runCatching turns any failure of adNext into null. That null, like an ad with a blank
        // videoUrl, is treated as having no ad, and the channel plays.
        val next = runCatching { Api.service.adNext().ad }.getOrNull()
        if (next != null && next.videoUrl.isNotBlank()) {
            ad = next
            phase = "ad"
        } else {
            phase = "channel"
        }
    }

    // ad is always set before phase becomes "ad", so the let block has a value. onDone marks the
    // ad shown before switching, while onClose leaves through onBack without marking it.
    when (phase) {
        "ad" -> ad?.let { a ->
            AdPlayer(a, onDone = { AdState.markShown(); phase = "channel" }, onClose = onBack)
        }
        "channel" -> Player(channel, onBack)
        else -> Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = Accent)
        }
    }
}

/**
 * Plays one ad full screen with a skip countdown, a close button and an optional link. The player,
 * the countdown and the skip state are all keyed on ad.id.
 */
@Composable
private fun AdPlayer(ad: Ad, onDone: () -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A skipAfter of zero or less makes Skip available at once. remain clamps negative values to
    // 0, so the label never shows a negative count.
    var canSkip by remember(ad.id) { mutableStateOf(ad.skipAfter <= 0) }
    var remain by remember(ad.id) { mutableIntStateOf(ad.skipAfter.coerceAtLeast(0)) }

    // This player is built right here, not through the playback service. Only "hls" gets the HLS
    // MIME type; every other streamType is declared as MP4.
    val player = remember(ad.id) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(
                MediaItem.Builder().setUri(ad.videoUrl)
                    .setMimeType(if (ad.streamType == "hls") "application/x-mpegURL" else "video/mp4").build(),
            )
            // prepare() followed by playWhenReady starts the ad as soon as enough is buffered.
            prepare(); playWhenReady = true
        }
    }
    DisposableEffect(player) {
        // Natural end, an ad error and the Skip button all go through onDone. That marks the ad
        // as shown and switches to the channel.
        val l = PlayerScreenAdPlayerListener(onDone)
        player.addListener(l)
        // Leaving the ad also releases its player.
        PlayerScreenAdPlayerDispose(player, l)
    }

    // For skipAfter=5, remain becomes 4, 3, 2, 1, 0 at one-second steps, and canSkip turns true
    // after about 5 s. With skipAfter ≤ 0 the loop never runs.
    LaunchedEffect(ad.id) {
        var s = ad.skipAfter
        while (s > 0) { delay(1_000); s--; remain = s }
        canSkip = true
    }

    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    // With the built-in controller off, the overlays below are the only controls.
                    // The player is attached only in factory, which is enough because a new ad.id
                    // recreates the composable's state.
                    useController = false; this.player = player
                    layoutParams = android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    )
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
        Text("Ad", Modifier.align(Alignment.TopStart).statusBarsPadding().padding(12.dp)
            .clip(RoundedCornerShape(4.dp)).background(Color(0xCC000000)).padding(horizontal = 8.dp, vertical = 3.dp),
            color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)

        // From ChannelWithPreroll, onClose is onBack, so closing leaves the screen rather than
        // skipping to the channel.
        IconButton(onClick = onClose, modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(4.dp)) {
            Icon(Icons.Filled.Close, contentDescription = "Close", tint = Color.White)
        }
        // Learn more is shown only when clickUrl is set. reportAdClick is launched in the
        // composition scope alongside opening the link. runCatching swallows a failed
        // startActivity, for example when no app can open the URL.
        if (ad.clickUrl.isNotBlank()) {
            Button(
                onClick = {
                    scope.launch { reportAdClick(ad) }
                    runCatching { context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(ad.clickUrl))) }
                },
                colors = ButtonDefaults.buttonColors(containerColor = Accent),
                modifier = Modifier.align(Alignment.BottomStart).navigationBarsPadding().padding(16.dp),
            ) { Text("Learn more", color = Color.White) }
        }
        Box(
            Modifier.align(Alignment.BottomEnd).navigationBarsPadding().padding(16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            if (canSkip) {
                // Skip calls the same onDone as a natural end, so the ad is marked shown either
                // way.
                Button(onClick = onDone, colors = ButtonDefaults.buttonColors(containerColor = Color(0xCC000000))) { Text("Skip", color = Color.White) }
            } else {
                Text("Skip in ${remain}s", Modifier.clip(RoundedCornerShape(8.dp)).background(Color(0xCC000000)).padding(horizontal = 14.dp, vertical = 10.dp), color = Color.White)
            }
        }
    }
}

/**
 * Declared on BoxScope so it can align itself to the top-start corner of the caller's Box.
 */
@Composable
private fun BoxScope.BackChip(onBack: () -> Unit) {
    IconButton(onClick = onBack, modifier = Modifier.align(Alignment.TopStart).statusBarsPadding().padding(8.dp)) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
    }
}

/**
 * Builds the MediaItem sent to the controller. An unknown streamType leaves the MIME type unset,
 * so the type is not forced.
 */
private fun buildMediaItem(ch: PlayChannel): MediaItem {
    val mime = when (ch.streamType) {
        "hls" -> "application/x-mpegURL"
        "dash" -> "application/dash+xml"
        "mp4" -> "video/mp4"
        else -> null
    }
    // DRM is attached only when the type maps to a scheme and licenseUrl is not blank. For
    // example, "widevine" with a blank license URL builds an item with no DRM configuration.
    val schemeUuid = when (ch.drm.type) {
        "clearkey" -> C.CLEARKEY_UUID
        "widevine" -> C.WIDEVINE_UUID
        "playready" -> C.PLAYREADY_UUID
        else -> null
    }
    // Headers are not applied here. Each one goes into the request metadata extras with an "h:"
    // prefix, so "Referer" becomes "h:Referer".
    val headers = android.os.Bundle().apply { ch.headers.forEach { (k, v) -> putString("h:$k", v) } }
    val builder = MediaItem.Builder()
        .setMediaId(ch.id)
        .setUri(ch.streamUrl)
        .setMediaMetadata(MediaMetadata.Builder().setTitle(ch.name).build())
        .setRequestMetadata(
            MediaItem.RequestMetadata.Builder().setMediaUri(Uri.parse(ch.streamUrl)).setExtras(headers).build(),
        )
    if (mime != null) builder.setMimeType(mime)
    if (schemeUuid != null && ch.drm.licenseUrl.isNotBlank()) {
        builder.setDrmConfiguration(
            MediaItem.DrmConfiguration.Builder(schemeUuid).setLicenseUri(ch.drm.licenseUrl).build(),
        )
    }
    return builder.build()
}

/**
 * Plays the channel through a MediaController and draws the overlays. Several values live in
 * MutableState holders rather than delegated vars, so the listener and the dispose helper can
 * receive and write them.
 */
@Composable
private fun Player(channel: PlayChannel, onBack: () -> Unit) {
    val context = LocalContext.current
    // findActivity can return null. In that case the fullscreen effect does nothing beyond
    // toggling the icon.
    val activity = remember(context) { findActivity(context) }
    val controller = remember { mutableStateOf<MediaController?>(null) }
    val isPlaying = remember { mutableStateOf(false) }
    val isBuffering = remember { mutableStateOf(true) }
    var fullscreen by remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    var showControls by remember { mutableStateOf(true) }

    // Remembered once, so the same instance is added on connect and handed to the dispose helper
    // for the same controller.
    val listener = remember { PlayerScreenPlayerListener(isPlaying, isBuffering, error) }

    // Connect a MediaController to the playback service.
    DisposableEffect(channel.id) {
        // Keyed on channel.id, so a new channel disposes the old controller and connects a new
        // one. With directExecutor, the callback runs on whichever thread completes the future.
        val token = SessionToken(context, ComponentName(context, PlaybackService::class.java))
        val future = MediaController.Builder(context, token).buildAsync()
        future.addListener({
            try {
                val c = future.get()
                controller.value = c
                // The listener is added before the item is set, so the holders see the first
                // buffering and playing changes.
                c.addListener(listener)
                c.setMediaItem(buildMediaItem(channel))
                c.prepare()
                c.playWhenReady = true
            } catch (e: Exception) {
                // Any failure while getting or setting up the controller lands here. A non-null
                // error hides the spinner and shows the error panel.
                error.value = "Couldn't connect to the player"
            }
        }, MoreExecutors.directExecutor())
        // Stops and releases the controller. Clearing it detaches the PlayerView through its update
        // block and brings back the loading spinner.
        PlayerScreenPlayerControllerDispose(future, controller, listener)
    }

    // Fullscreen → rotate + hide system bars.
    LaunchedEffect(fullscreen) {
        val act = activity ?: return@LaunchedEffect
        // Leaving fullscreen locks the screen to portrait rather than freeing it. The dispose
        // below restores the default on exit.
        act.requestedOrientation = if (fullscreen)
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        else
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        val window = act.window
        val insets = WindowInsetsControllerCompat(window, window.decorView)
        if (fullscreen) {
            insets.hide(WindowInsetsCompat.Type.systemBars())
            // Hidden bars can be swiped in for a moment and then hide again.
            insets.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            insets.show(WindowInsetsCompat.Type.systemBars())
        }
    }
    // Keyed on Unit, so this runs only when Player leaves composition.
    DisposableEffect(Unit) {
        // Leaving the screen restores the default orientation and the system bars, whatever the
        // fullscreen state was.
        PlayerScreenPlayerOrientationDispose(activity)
    }

    // Auto-hide controls after a few seconds while playing.
    LaunchedEffect(showControls, isPlaying.value, isBuffering.value) {
        // Any change to the three keys restarts the timer. For example, tapping while playing
        // hides the controls 3.5 s later. If buffering starts first, the timer is cancelled and
        // the controls stay visible until playback resumes without buffering.
        if (showControls && isPlaying.value && !isBuffering.value) {
            delay(3500)
            showControls = false
        }
    }

    // Heartbeat once a minute, only while actually playing.
    LaunchedEffect(channel.id, isPlaying.value) {
        // Keyed on isPlaying, so pausing cancels the loop. Each resume starts a new loop that
        // sends at once and then every 60 s. Failed sends are ignored.
        if (!isPlaying.value) return@LaunchedEffect
        val deviceId = TrackingService.deviceId(context)
        while (true) {
            runCatching { Api.service.heartbeat(HeartbeatBody(deviceId, channel.id)) }
            delay(60_000)
        }
    }

    // Recording state — only show the recorder UI for unencrypted HLS sources.
    val recording by RecordingState.isRecording.collectAsState()
    val recordingChannel by RecordingState.channelId.collectAsState()
    // Recording state is shared across screens, so the pill and the stop icon appear only when the
    // active recording has this channel's id.
    val isThisChannelRecording = recording && recordingChannel == channel.id
    // Only HLS streams with drm type "none" show the record button.
    val canRecord = channel.drm.type == "none" && channel.streamType == "hls"

    val favorites by FavoritesStore.favorites.collectAsState()
    val isFav = channel.id in favorites
    val keepScreenOn by SettingsStore.keepScreenOn.collectAsState()

    // A tap anywhere toggles the controls, with no ripple shown. Buttons in the overlays handle
    // their own clicks first.
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                showControls = !showControls
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The update block runs again when controller.value or keepScreenOn changes. Setting
        // player to null detaches the view.
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    useController = false
                    setShutterBackgroundColor(android.graphics.Color.BLACK)
                    layoutParams = android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    )
                }
            },
            update = {
                it.player = controller.value
                it.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                it.keepScreenOn = keepScreenOn
            },
            modifier = Modifier.fillMaxSize(),
        )

        // isBuffering starts as true, so the spinner shows from the first frame until the
        // controller reports ready. It also shows whenever no controller is connected, unless an
        // error is being displayed.
        if (error.value == null && (isBuffering.value || controller.value == null)) {
            CircularProgressIndicator(color = Accent, modifier = Modifier.align(Alignment.Center))
        }

        error.value?.let { msg ->
            Column(
                Modifier.align(Alignment.Center).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Playback problem", color = TextMain, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Text(msg, color = TextMuted, fontSize = 13.sp, maxLines = 2)
                Spacer(Modifier.height(14.dp))
                Row {
                    // Retry clears the error and forces isBuffering to true, then reloads the same
                    // item on the current controller.
                    Button(onClick = {
                        error.value = null; isBuffering.value = true
                        controller.value?.let { c ->
                            c.setMediaItem(buildMediaItem(channel)); c.prepare(); c.playWhenReady = true
                        }
                    }) { Text("Retry") }
                    Spacer(Modifier.width(10.dp))
                    OutlinedButton(onClick = onBack) { Text("Back") }
                }
            }
        }

        // ── Recording pill (top), visible whenever this channel is being recorded ─
        if (isThisChannelRecording) {
            // RecPill places itself at the top centre through BoxScope.
            RecPill()
        }

        AnimatedVisibility(visible = showControls, enter = fadeIn(), exit = fadeOut()) {
            // onPlayPause checks the controller's own isPlaying rather than the state copy, so it
            // acts on the live value.
            Controls(
                name = channel.name,
                isPlaying = isPlaying.value,
                isBuffering = isBuffering.value,
                fullscreen = fullscreen,
                canRecord = canRecord,
                isRecording = isThisChannelRecording,
                isFavorite = isFav,
                onBack = onBack,
                onFavorite = { FavoritesStore.toggle(channel.id) },
                onPlayPause = { controller.value?.let { if (it.isPlaying) it.pause() else it.play() } },
                onFullscreen = { fullscreen = !fullscreen },
                onRecord = {
                    if (isThisChannelRecording) {
                        // The same button stops a recording of this channel, or starts one with
                        // the stream URL, name, id and headers.
                        RecordingService.stop(context)
                    } else {
                        RecordingService.start(
                            context,
                            channel.streamUrl,
                            channel.name,
                            channel.id,
                            channel.headers,
                        )
                    }
                },
                onShare = { shareText(context, "Watch ${channel.name} live on Lumora.", "channel ${channel.name}") },
            )
        }
    }
}

/**
 * Stateless overlay. Every value it shows and every action it takes comes from Player, and the
 * centre button and record button appear only when their flags allow it.
 */
@Composable
private fun Controls(
    name: String,
    isPlaying: Boolean,
    isBuffering: Boolean,
    fullscreen: Boolean,
    canRecord: Boolean,
    isRecording: Boolean,
    isFavorite: Boolean,
    onBack: () -> Unit,
    onFavorite: () -> Unit,
    onPlayPause: () -> Unit,
    onFullscreen: () -> Unit,
    onRecord: () -> Unit,
    onShare: () -> Unit,
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Top bar
        Row(
            Modifier.fillMaxWidth().align(Alignment.TopCenter)
                .background(Color(0x99000000)).statusBarsPadding().padding(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
            }
            Text(name, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onShare) {
                Icon(Icons.Filled.Share, contentDescription = "Share", tint = Color.White)
            }
            IconButton(onClick = onFavorite) {
                Icon(
                    if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    contentDescription = "Favorite",
                    tint = if (isFavorite) Teal else Color.White,
                )
            }
            Wordmark(fontSize = 14.sp)
            Spacer(Modifier.width(6.dp))
        }

        // Centre play/pause
        if (!isBuffering) {
            Box(
                Modifier.align(Alignment.Center).size(64.dp).clip(RoundedCornerShape(50))
                    .background(Color(0xCC9B59B6)).clickable(onClick = onPlayPause),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = "Play/Pause", tint = Color.White, modifier = Modifier.size(34.dp),
                )
            }
        }

        // Bottom bar
        Row(
            Modifier.fillMaxWidth().align(Alignment.BottomCenter)
                .background(Color(0x99000000)).navigationBarsPadding().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Live badge
            Box(
                Modifier.clip(RoundedCornerShape(6.dp)).background(Accent).padding(horizontal = 8.dp, vertical = 3.dp),
            ) { Text("● LIVE", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold) }

            Spacer(Modifier.weight(1f))

            // While recording, the icon becomes a white stop icon, and the same onRecord call
            // stops the recording.
            if (canRecord) {
                IconButton(onClick = onRecord) {
                    Icon(
                        if (isRecording) Icons.Filled.StopCircle else Icons.Filled.FiberManualRecord,
                        contentDescription = "Record",
                        tint = if (isRecording) Color.White else Color(0xFFE74C3C),
                    )
                }
            }
            IconButton(onClick = onFullscreen) {
                Icon(
                    if (fullscreen) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen,
                    contentDescription = "Fullscreen", tint = Color.White,
                )
            }
        }
    }
}

/**
 * Shows the elapsed time and size of the active recording. Elapsed time is now minus startedAt,
 * refreshed every 500 ms. For example, 125,400 ms and 3,670,016 bytes give "REC  2:05  ·  3.5 MB".
 * Minutes are not capped, so 3,700 s shows "61:40".
 */
@Composable
private fun BoxScope.RecPill() {
    val bytes by RecordingState.bytes.collectAsState()
    val startedAt by RecordingState.startedAt.collectAsState()
    // Ticks so the elapsed time keeps updating.
    var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on startedAt, so a new recording restarts the ticker.
    LaunchedEffect(startedAt) {
        while (true) {
            nowMs = System.currentTimeMillis()
            delay(500)
        }
    }
    // A startedAt of zero or less shows 0:00. A clock earlier than startedAt is clamped to 0.
    val elapsedSec = if (startedAt > 0) ((nowMs - startedAt) / 1000).coerceAtLeast(0) else 0L
    val mm = elapsedSec / 60
    val ss = elapsedSec % 60
    val mb = if (bytes > 0) bytes / (1024.0 * 1024.0) else 0.0
    // With no bytes yet, the size part is left out completely.
    val size = if (bytes > 0) "  ·  %.1f MB".format(mb) else ""

    val transition = rememberInfiniteTransition(label = "rec")
    // The dot's alpha fades from 1 to 0.2 over 650 ms and back, repeating for as long as the pill
    // is shown.
    val pulse by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0.2f,
        animationSpec = infiniteRepeatable(tween(650), RepeatMode.Reverse),
        label = "dot",
    )

    Row(
        Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 8.dp)
            .clip(RoundedCornerShape(50)).background(Color(0xCC000000)).padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(9.dp).clip(CircleShape).background(Color(0xFFE53935).copy(alpha = pulse)),
        )
        Spacer(Modifier.width(7.dp))
        Text(
            "REC  " + "%d:%02d".format(mm, ss) + size,
            color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Unwraps ContextWrapper layers through baseContext until it finds an Activity. It returns null
 * once it reaches a context that is not a wrapper.
 */
private fun findActivity(context: Context): android.app.Activity? {
    var c = context
    while (c is ContextWrapper) { if (c is android.app.Activity) return c; c = c.baseContext }
    return null
}
