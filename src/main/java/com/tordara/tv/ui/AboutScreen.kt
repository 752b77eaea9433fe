/*
 * Shows a scrolling about page: a top bar with a back action, a centred header with the installed
 * version, a short description and four tappable rows. Each row passes the composition's Context
 * to a small private helper. Three of the helpers open a fixed web page through openPage, and one
 * passes fixed text to shareText. openPage swallows any failure from startActivity, so a tap that
 * nothing can handle leaves the screen as it was instead of crashing. The screen keeps no state of
 * its own beyond its scroll position.
 */
package com.tordara.tv.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tordara.tv.ui.theme.Bg
import com.tordara.tv.ui.theme.Card2
import com.tordara.tv.ui.theme.Teal
import com.tordara.tv.ui.theme.TextMain
import com.tordara.tv.ui.theme.TextMuted

/** About screen — app info plus rate, share, other apps and privacy links. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutScreen(onBack: () -> Unit) {
    // Read once per composition and captured by every row's click lambda, so each helper runs with
    // the Context the screen was composed in.
    val context = LocalContext.current
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("About", color = TextMain) },
                navigationIcon = {
                    IconButton(onBack) { Icon(Icons.Filled.ArrowBack, "Back", tint = TextMain) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Bg),
            )
        },
        containerColor = Bg,
    ) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(28.dp))
            Wordmark(fontSize = 34.sp)
            Spacer(Modifier.height(8.dp))
            Text("Live TV, your way", color = TextMuted, fontSize = 14.sp)
            Spacer(Modifier.height(4.dp))
            // The package manager is queried with no flags on each recomposition; when versionName
            // is null, the fixed fallback string is shown instead.
            Text("Version ${context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0.0.9"}", color = TextMuted, fontSize = 13.sp)
            Spacer(Modifier.height(24.dp))
            Text(
                "Brightcast TV brings live channels together in one place — backed by brightcast.example.",
                color = TextMain, fontSize = 14.sp,
                modifier = Modifier.padding(horizontal = 28.dp),
            )
            Spacer(Modifier.height(24.dp))
            // Rows appear top to bottom in this order; the first three tint their icons Teal,
            // while the privacy row uses TextMuted.
            AboutItem(Icons.Filled.Star, "Rate Us", Teal) { openRateUs(context) }
            AboutItem(Icons.Filled.Share, "Share App", Teal) { shareApp(context) }
            AboutItem(Icons.Filled.Apps, "Our Other Apps", Teal) { openDeveloperPage(context) }
            AboutItem(Icons.Filled.Lock, "Privacy Policy", TextMuted) { openPrivacy(context) }
            Spacer(Modifier.height(28.dp))
            Text("© brightcast.example", color = TextMuted, fontSize = 12.sp)
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * One full-width tappable row with an icon tile, a gap and the label. The tint colours only the
 * icon; the label always uses TextMain.
 */
@Composable
private fun AboutItem(icon: ImageVector, label: String, tint: Color, onClick: () -> Unit) {
    // clickable comes before padding in the chain, so the whole padded row reacts to a tap, not
    // just the icon and label.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = 24.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 36dp rounded tile on Card2 centres the 20dp icon, leaving (36 - 20) / 2 = 8dp of tile
        // around it on each side.
        Box(
            Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(Card2),
            contentAlignment = Alignment.Center,
        ) {
            // The row's label is reused as the icon's content description, so accessibility
            // services announce the same text that is shown.
            Icon(icon, contentDescription = label, tint = tint, modifier = Modifier.size(20.dp))
        }
        Spacer(Modifier.width(14.dp))
        Text(label, color = TextMain, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

// Placeholder pages on the example host named above.
private const val STORE_PAGE = "https://brightcast.example/app"
private const val DEVELOPER_PAGE = "https://brightcast.example/apps"
private const val PRIVACY_PAGE = "https://brightcast.example/privacy"

/**
 * The rate, developer and privacy actions differ only in the URL they hand to openPage.
 */
private fun openRateUs(context: Context) = openPage(context, STORE_PAGE)

private fun shareApp(context: Context) = shareText(context, "Watch live TV on TORDARA TV.", "about")

private fun openDeveloperPage(context: Context) = openPage(context, DEVELOPER_PAGE)

private fun openPrivacy(context: Context) = openPage(context, PRIVACY_PAGE)

/** Opens [url] in a new task, as the context may not be an activity; no browser is not an error. */
private fun openPage(context: Context, url: String) {
    // FLAG_ACTIVITY_NEW_TASK is required when startActivity is called from a Context that is not
    // an Activity; without it, Android throws instead of launching.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // The Result is dropped, so callers cannot tell whether a page opened, and every exception is
    // swallowed, not only the one for a missing handler.
    runCatching { context.startActivity(intent) }
}
