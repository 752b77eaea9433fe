/*
 * Shows a settings screen that reads two values from SettingsStore as Compose state and writes
 * every user change straight back through the store's setters. Nothing is kept locally, so a
 * control changes only after the store emits a new value and the screen recomposes. The stored
 * maximum height is turned into a VideoQuality option to decide which radio row is marked, and
 * picking a row stores that option's maxHeight. The keep-screen-on switch reads and writes a
 * boolean the same way.
 */
package com.tordara.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tordara.tv.SettingsStore
import com.tordara.tv.VideoQuality
import com.tordara.tv.ui.theme.Bg
import com.tordara.tv.ui.theme.Line
import com.tordara.tv.ui.theme.Purple
import com.tordara.tv.ui.theme.Teal
import com.tordara.tv.ui.theme.TextMain
import com.tordara.tv.ui.theme.TextMuted

// Settings screen: video quality and playback options.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    // collectAsState without an initial value works only on a StateFlow, so the flow's current
    // value is shown at once, and each later emission recomposes the screen.
    val maxHeight by SettingsStore.maxHeight.collectAsState()
    val keepOn by SettingsStore.keepScreenOn.collectAsState()
    // The selection is worked out again on every recomposition from the saved height, so it always
    // matches whatever fromHeight returns for the stored value.
    val quality = VideoQuality.fromHeight(maxHeight)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings", color = TextMain, fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onBack) {
                    Icon(Icons.Default.ArrowBack, "Back", tint = TextMain)
                } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Bg),
            )
        },
        containerColor = Bg,
    ) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
        ) {
            SectionTitle("Video quality")
            // One selectable row is drawn per enum entry, in declaration order, and only the entry
            // equal to quality is marked.
            VideoQuality.entries.forEach { option ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .selectable(selected = quality == option, onClick = {
                            SettingsStore.setMaxHeight(option.maxHeight)
                        })
                        .padding(horizontal = 20.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The RadioButton repeats the row's setter call, so tapping either the button
                    // or the rest of the row stores the same height.
                    RadioButton(
                        selected = quality == option,
                        onClick = { SettingsStore.setMaxHeight(option.maxHeight) },
                        colors = RadioButtonDefaults.colors(selectedColor = Purple, unselectedColor = TextMuted),
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(option.label, color = TextMain, fontSize = 15.sp)
                }
            }
            Text(
                "Applies to both playback and recording. Lower quality uses less data and is smoother on slow connections; on very slow networks, Data saver is the most reliable.",
                color = TextMuted, fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
            )
            HorizontalDivider(modifier = Modifier.padding(vertical = 10.dp), color = Line)

            SectionTitle("Playback")
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the label column all remaining width, which pushes the Switch
                // to the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text("Keep screen on while playing", color = TextMain, fontSize = 15.sp)
                    Text("Prevents the screen from sleeping during playback", color = TextMuted, fontSize = 12.sp)
                }
                // The switch is controlled by the store, so if setKeepScreenOn does not update
                // keepScreenOn, the toggle snaps back to its old position.
                Switch(
                    checked = keepOn,
                    onCheckedChange = { SettingsStore.setKeepScreenOn(it) },
                    colors = SwitchDefaults.colors(checkedTrackColor = Purple),
                )
            }
            // Leaves room below the last row so it does not sit flush against the bottom edge when
            // scrolled fully down.
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Draws an uppercased heading in Teal. Because background comes before padding in the modifier
 * chain, the Bg fill also covers the padded area.
 */
@Composable
private fun SectionTitle(title: String) {
    Text(title.uppercase(), color = Teal, fontSize = 12.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.background(Bg).padding(start = 20.dp, top = 12.dp, bottom = 4.dp))
}
