/*
 * Fetches the list of live matches and shows a spinner, an error with retry, an empty-list note,
 * or a keyed column of match cards. MatchListCard draws one match and uses matchTimeText for its
 * time line, while MatchCountdown ticks down to a start time. Both rely on parseTime, which turns
 * ISO-8601 text into a Date or null. All times are shown in the device's default zone and locale.
 */
package com.tordara.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tordara.tv.data.Api
import com.tordara.tv.data.LiveMatch
import com.tordara.tv.ui.theme.Bg
import com.tordara.tv.ui.theme.Card
import com.tordara.tv.ui.theme.Purple
import com.tordara.tv.ui.theme.Teal
import com.tordara.tv.ui.theme.TextMain
import com.tordara.tv.ui.theme.TextMuted
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A single MatchListState drives the body. Each time reload changes, the fetch writes Loading and
 * then exactly one of Ready or Error.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MatchesScreen(onBack: () -> Unit, onOpenMatch: (String) -> Unit) {
    val state = remember { mutableStateOf<MatchListState>(MatchListState.Loading) }
    val reload = remember { mutableIntStateOf(0) }
    val context = LocalContext.current

    // Reload and Retry bump the counter, which reruns this fetch.
    LaunchedEffect(reload.intValue) {
        // Reset to Loading first, so a reload shows the spinner instead of the previous list or
        // error.
        state.value = MatchListState.Loading
        state.value = try {
            MatchListState.Ready(Api.service.matches().matches)
        } catch (e: Exception) {
            MatchListState.Error(e.message ?: "Could not load matches")
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Live matches", color = TextMain) },
                navigationIcon = { BackIconContent(onBack)() },
                actions = { MatchesTopBarActions(state, context, reload)(this) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Bg,
                    navigationIconContentColor = TextMain,
                    actionIconContentColor = TextMain,
                ),
            )
        },
        containerColor = Bg,
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
            // Bound to a local so that the smart casts to Error and Ready hold inside each branch.
            when (val current = state.value) {
                MatchListState.Loading -> CircularProgressIndicator(color = Purple)
                is MatchListState.Error -> ErrorBox(current.message) { reload.intValue++ }
                is MatchListState.Ready -> {
                    val matches = current.matches
                    // A successful but empty answer gets its own text rather than a blank column.
                    if (matches.isEmpty()) {
                        Text("No matches right now", color = TextMuted, fontSize = 14.sp)
                    } else {
                        LazyColumn(
                            Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(16.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // Keyed by match id; the content type is always null.
                            items(
                                matches.size,
                                LiveMatchKeyFn({ (it as LiveMatch).id }, matches),
                                LiveMatchContentType(LiveMatchNoContentType, matches),
                            ) { i -> LiveMatchItemContent(matches, onOpenMatch)(this, i) }
                        }
                    }
                }
            }
        }
    }
}

/** One match as a card: LIVE badge, title, subtitle, status and times. */
@Composable
internal fun MatchListCard(match: LiveMatch, onClick: () -> Unit, detailsHint: Boolean = false) {
    // The whole card is one click target. Optional lines are skipped when blank, so a card can be
    // as short as the title and the time line.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Card)
            .clickable { onClick() }
            .padding(14.dp),
    ) {
        // The LIVE badge depends on isPlayable alone, not on the status text or the times.
        if (match.isPlayable) {
            Text(
                "● LIVE",
                color = Color.White,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(Purple)
                    .padding(horizontal = 7.dp, vertical = 2.dp),
            )
        }
        if (match.competition.isNotBlank()) {
            Text(match.competition, color = TextMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
        }
        Text(match.title, color = TextMain, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        if (match.subtitle.isNotBlank()) {
            Text(match.subtitle, color = TextMuted, fontSize = 13.sp)
        }
        if (match.statusText.isNotBlank()) {
            Text(match.statusText, color = Teal, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
        }
        Text(matchTimeText(match), color = TextMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
        if (detailsHint) {
            Text("Tap for details ›", color = Purple, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
        }
    }
}

/** Start and end in local time, e.g. "Thu 17 Dec, 19:30 – 23:30"; blank or bad times are left out. */
internal fun matchTimeText(match: LiveMatch): String {
    // Both ends go through parseTime, so a blank or malformed value becomes null rather than
    // throwing.
    val start = parseTime(match.startAt)
    val end = parseTime(match.endAt)
    val full = SimpleDateFormat("EEE d MMM, HH:mm", Locale.getDefault())
    // An end on the start's day shows only its time.
    val day = SimpleDateFormat("yyyyMMdd", Locale.US)
    val time = SimpleDateFormat("HH:mm", Locale.getDefault())
    // Order matters: a missing start hides a valid end, and a missing end shows the start alone.
    // For a start at 22:00 and an end at 01:00 the next day, the day strings differ, so both ends
    // get the full format.
    return when {
        start == null -> "Time to be announced"
        end == null -> full.format(start)
        day.format(start) == day.format(end) -> full.format(start) + " – " + time.format(end)
        else -> full.format(start) + " – " + full.format(end)
    }
}

/** Time left until [startAt], ticking each second; nothing when the time is unknown. */
@Composable
internal fun MatchCountdown(startAt: String) {
    // An unparsable start returns before anything is remembered or launched, so nothing is drawn
    // and no ticker runs.
    val start = remember(startAt) { parseTime(startAt) } ?: return
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on startAt, so a new start restarts the loop. The loop ends when the composable leaves
    // composition, which cancels the effect.
    LaunchedEffect(startAt) {
        while (true) {
            delay(1000)
            now.longValue = System.currentTimeMillis()
        }
    }
    // Whole seconds, truncated toward zero. Less than one second left, or a start already past,
    // gives 0 or less and shows Starting soon.
    val left = (start.time - now.longValue) / 1000
    val text = if (left <= 0) {
        "Starting soon"
    } else {
        val d = left / 86400
        // Hours are taken within the day because whole days print separately. For 90061 seconds, d
        // is 1 and the rest is 3661, shown as Starts in 1d 01:01:01.
        val hms = "%02d:%02d:%02d".format(left % 86400 / 3600, left % 3600 / 60, left % 60)
        "Starts in " + (if (d > 0) "${d}d " else "") + hms
    }
    Text(text, color = Purple, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
}

/** ISO-8601 such as "2026-12-17T14:00:00Z" (fractions of a second dropped), or null. */
private fun parseTime(iso: String): Date? = runCatching {
    // Any dot followed by digits is removed before parsing. The XXX pattern accepts Z or an offset
    // such as +02:00, and every parse failure becomes null through runCatching.
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(iso.replace(Regex("\\.\\d+"), ""))
}.getOrNull()
