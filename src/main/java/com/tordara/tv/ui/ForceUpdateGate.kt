/*
 * Decides whether to show an update prompt by passing the installed app version to
 * ForceUpdateService.check, then draws one of two overlays from the returned decision. A required
 * update fills the screen with a blocking panel that swallows taps and offers no way out. A soft
 * update shows a banner pinned to the bottom that can be closed. Both offer an Update now button
 * that hands the decision's store URL to ForceUpdateService.openStore. The only state is the
 * remembered decision and the banner's dismissed flag.
 */
package com.tordara.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tordara.tv.data.ForceUpdateService
import com.tordara.tv.ui.theme.Bg
import com.tordara.tv.ui.theme.Purple
import com.tordara.tv.ui.theme.TextMain
import com.tordara.tv.ui.theme.TextMuted
import kotlin.text.ifBlank

/**
 * Overlays the force / soft update prompts.
 * Renders nothing when no update is needed.
 */
@Composable
fun UpdatePrompts() {
    val context = LocalContext.current
    // Stays null until the check has returned, so nothing is drawn while it is pending.
    var decision by remember { mutableStateOf<ForceUpdateService.Decision?>(null) }
    // Held with remember rather than saved state, so closing the banner lasts only while this
    // composable stays in composition; on re-entry it starts false again.
    var dismissed by remember { mutableStateOf(false) }

    // Keyed on Unit, the check runs once each time the composable enters composition, not on every
    // recomposition; assigning the result triggers the recomposition that draws a prompt.
    LaunchedEffect(Unit) {
        // When the package reports no versionName, a fixed version string is passed instead, so
        // the check always receives a value.
        decision = ForceUpdateService.check(context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0.0.9")
    }

    // Early return leaves the composable empty until a decision exists.
    val d = decision ?: return

    // mustUpdate is tested first, so when both flags are set the blocking screen wins and the
    // banner is never shown.
    if (d.mustUpdate) {
        // Blocking, non-cancelable full-screen block
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Bg)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) {},
            contentAlignment = Alignment.Center,
        ) {
            // The empty clickable on the surrounding Box, with no indication, consumes taps so
            // they do not reach the screen beneath and shows no ripple.
            Column(
                modifier = Modifier.padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    imageVector = Icons.Filled.SystemUpdate,
                    contentDescription = null,
                    tint = Purple,
                    modifier = Modifier.size(64.dp),
                )
                Spacer(Modifier.height(20.dp))
                Wordmark(fontSize = 24.sp)
                Spacer(Modifier.height(16.dp))
                // A blank title or message from the decision falls back to built-in text, so the
                // panel never shows an empty heading or body.
                Text(
                    text = d.title.ifBlank { "Update Required" },
                    color = TextMain,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = d.message.ifBlank {
                        "A newer version of Lumen Player is required. Tap Update now to download it from our official website."
                    },
                    color = TextMuted,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(24.dp))
                // This is the only control on the blocking screen; with no close button and no use
                // of dismissed here, the block stays for as long as this composable is shown.
                Button(
                    onClick = { ForceUpdateService.openStore(context, d.storeUrl) },
                    colors = ButtonDefaults.buttonColors(containerColor = Purple),
                ) { Text("Update now", fontWeight = FontWeight.Bold) }
            }
        }
    } else if (d.softUpdate && !dismissed) {
        // Dismissable bottom banner
        Box(
            modifier = Modifier.fillMaxSize(),
        ) {
            // navigationBarsPadding comes before background, so the purple fill starts above the
            // system navigation bar rather than behind it.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .background(Purple)
                    .padding(start = 14.dp, top = 8.dp, end = 4.dp, bottom = 6.dp),
            ) {
                Row(verticalAlignment = Alignment.Top) {
                    Icon(
                        imageVector = Icons.Filled.SystemUpdate,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier
                            .padding(top = 7.dp)
                            .size(20.dp),
                    )
                    Spacer(Modifier.width(10.dp))
                    // weight(1f) gives the message the width left over by the icon and close
                    // button, keeping the button at the end; longer text is cut at four lines.
                    Text(
                        text = d.latestMessage.ifBlank { "A new version is available." },
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 18.sp,
                        maxLines = 4,
                        modifier = Modifier.weight(1f).padding(top = 4.dp),
                    )
                    // Only hides the banner in this composable; the decision itself is left
                    // unchanged.
                    IconButton(onClick = { dismissed = true }) {
                        Icon(
                            imageVector = Icons.Filled.Close,
                            contentDescription = "Dismiss",
                            tint = Color.White,
                        )
                    }
                }
                // Aligned to the end of the column, so it sits below the message row at the right.
                TextButton(
                    onClick = { ForceUpdateService.openStore(context, d.storeUrl) },
                    modifier = Modifier.align(Alignment.End),
                ) { Text("Update now", color = Color.White, fontWeight = FontWeight.Bold) }
            }
        }
    }
}
