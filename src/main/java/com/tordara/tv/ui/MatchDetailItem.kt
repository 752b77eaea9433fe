/*
 * Renders one match's details as a rounded card inside a lazy list. The subtitle, status text and
 * venue lines appear only when they are not blank. The time line from matchTimeText always
 * appears, and a countdown is appended only when the match status is "upcoming".
 */
package com.tordara.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tordara.tv.data.LiveMatch
import com.tordara.tv.ui.theme.Card
import com.tordara.tv.ui.theme.Teal
import com.tordara.tv.ui.theme.TextMain
import com.tordara.tv.ui.theme.TextMuted

internal class MatchDetailItem(
    private val match: LiveMatch,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Modifier order matters here: clip before background keeps the card colour inside the
        // rounded corners, and padding last insets the text from the card edge.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Card)
                .padding(16.dp),
        ) {
            if (match.subtitle.isNotBlank()) {
                Text(match.subtitle, color = TextMain, fontWeight = FontWeight.Bold)
            }
            if (match.statusText.isNotBlank()) {
                Text(
                    match.statusText,
                    color = Teal,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            // There is no blank check here, so the time line is shown for every match.
            Text(
                matchTimeText(match),
                color = TextMuted,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 5.dp),
            )
            if (match.venue.isNotBlank()) {
                Text(match.venue, color = TextMuted, fontSize = 13.sp, modifier = Modifier.padding(top = 3.dp))
            }

            // This is an exact string comparison, so any other status, including one in different
            // case, shows no countdown.
            if (match.status == "upcoming") {
                MatchCountdown(match.startAt)
            }
        }
    }
}
