/*
 * Loads one live match by id through Api.service.match and shows a spinner, an error with retry,
 * or the match's rows followed by one card per server that is not offline. The fetch reruns when
 * matchId or the reload counter changes. Each run clears both the match and the error first, so
 * the screen falls back to the spinner. Tapping a source passes that source's channelId to onPlay,
 * and SourceCard draws each server row.
 */
package com.tordara.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tordara.tv.data.Api
import com.tordara.tv.data.LiveMatch
import com.tordara.tv.data.LiveMatchSource
import com.tordara.tv.ui.theme.Bg
import com.tordara.tv.ui.theme.Card
import com.tordara.tv.ui.theme.Purple
import com.tordara.tv.ui.theme.TextMain
import com.tordara.tv.ui.theme.TextMuted

/**
 * The body is read from two states: an error wins over the match, and a null match with no error
 * means the fetch is still running.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MatchDetailScreen(matchId: String, onBack: () -> Unit, onPlay: (String) -> Unit) {
    // Keyed on matchId, so opening another match starts from null instead of showing the previous
    // match while the new one loads.
    val match = remember(matchId) { mutableStateOf<LiveMatch?>(null) }
    val error = remember(matchId) { mutableStateOf<String?>(null) }
    // Not keyed, because only its change matters: each retry adds one and reruns the effect.
    val reload = remember { mutableIntStateOf(0) }

    // Retry bumps the counter, which reruns this fetch. A missing match is an error.
    LaunchedEffect(matchId, reload.intValue) {
        // Cleared before the call so that a retry shows the spinner, not the old error.
        match.value = null
        error.value = null
        try {
            val resp = Api.service.match(matchId)
            match.value = resp.match
            // match is already null here, so setting the error switches the screen from the
            // spinner to ErrorBox. A blank server message falls back to the fixed text.
            if (resp.match == null) error.value = resp.message.ifBlank { "Match not found" }
        } catch (e: Exception) {
            error.value = e.message ?: "Could not load the match"
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(match.value?.title ?: "Match", color = TextMain, maxLines = 1, overflow = TextOverflow.Ellipsis)
                },
                navigationIcon = { BackIconContent(onBack)() },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Bg, navigationIconContentColor = TextMain),
            )
        },
        containerColor = Bg,
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
            val m = match.value
            val msg = error.value
            // The error is checked first, so a failed fetch never leaves the spinner showing.
            if (msg != null) {
                ErrorBox(msg) { reload.intValue++ }
            } else if (m == null) {
                CircularProgressIndicator(color = Purple)
            } else {
                // Offline servers are not listed.
                val sources = m.sources.filter { it.health != "offline" }
                // A source plays its channel.
                val playSource: (LiveMatchSource) -> Unit = { s -> onPlay(s.channelId) }
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    item { MatchDetailItem(m)(this) }
                    item { MatchDetailNote(m)(this) }
                    // The count comes from the filtered list, so index i points into sources and
                    // not into m.sources. That is why the same filtered list is passed to
                    // SourceItemContent.
                    items(sources.size, contentType = SourceContentType({ "source" }, sources)) { i ->
                        SourceItemContent(sources, m, playSource)(this, i)
                    }
                }
            }
        }
    }
}

/** One server of a match; only a playable one can be tapped. */
@Composable
internal fun SourceCard(source: LiveMatchSource, playable: Boolean, onPlay: (LiveMatchSource) -> Unit) {
    // A row that is not playable is still drawn; only its click is switched off and its icon is
    // tinted muted.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Card)
            .clickable(enabled = playable) { onPlay(source) }
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text column all the width left over, which pushes the icon to the
        // end.
        Column(Modifier.weight(1f)) {
            Text(source.label, color = TextMain, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // A blank channel name leaves out its line instead of an empty gap.
            if (source.channelName.isNotBlank()) {
                Text(source.channelName, color = TextMuted, fontSize = 12.sp)
            }
        }
        Icon(
            Icons.Filled.PlayArrow,
            contentDescription = "Play ${source.label}",
            tint = if (playable) Purple else TextMuted,
            modifier = Modifier.size(26.dp),
        )
    }
}
