/*
 * Supplies the pieces of the home and search screens as composables. These are cards for the
 * banner, rotation notice, promos, featured channel, live matches and channel rows, plus error and
 * off-air placeholders. They hold no state apart from remembered derived values, and each tap goes
 * back up as a Channel, a LiveMatch, an id or a plain callback. ChannelLogo is the logo with an
 * initials fallback, shared by cards, the hero and search results. SearchResults filters the
 * categories itself before listing the hits.
 */
package com.tordara.tv.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.TvOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.tordara.tv.data.Category
import com.tordara.tv.data.Channel
import com.tordara.tv.data.LiveMatch
import com.tordara.tv.data.Promo
import com.tordara.tv.ui.theme.Card2
import com.tordara.tv.ui.theme.Purple
import com.tordara.tv.ui.theme.Teal
import com.tordara.tv.ui.theme.TextMain
import com.tordara.tv.ui.theme.TextMuted

/**
 * Outer padding comes before clip and background, so the 16/8 dp margin stays outside the rounded
 * card, and the 14 dp padding applied last lies inside it.
 */
@Composable
internal fun BannerCard(text: String) {
    Text(
        text, color = TextMain, fontSize = 14.sp,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Card2)
            .padding(14.dp),
    )
}

/** Shown while channels rotate; its one action opens search. */
@Composable
internal fun RotationNoticeCard(onDismiss: () -> Unit) {
    // Uses the same margin, clip and background order as BannerCard. The end padding is only 6 dp,
    // so the button sits close to the card edge.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Card2)
            .padding(start = 14.dp, end = 6.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Info, contentDescription = null, tint = Teal)
        Spacer(Modifier.width(10.dp))
        // weight(1f) lets the message wrap within whatever width the icon and button leave.
        Text(
            "Channels are rotating right now, so some may be missing.",
            color = TextMain, fontSize = 13.sp, modifier = Modifier.weight(1f),
        )
        // Tapping only calls onDismiss; the notice keeps no dismissed state of its own.
        TextButton(onClick = onDismiss) { Text("Search", color = Teal) }
    }
}

/** Title, text, image and countdown of a promo, its title in the accent colour; a link opens in the browser. */
@Composable
internal fun PromoView(promo: Promo) {
    val context = LocalContext.current
    // The accent is parsed once per distinct value. parseColor throws on an unknown or malformed
    // string, which runCatching turns into null and so into TextMain. For example, "#FF8800" gives
    // orange, while "orange-ish" falls back.
    val titleColor = remember(promo.accent) { runCatching { Color(android.graphics.Color.parseColor(promo.accent)) }.getOrNull() } ?: TextMain
    var modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 16.dp, vertical = 8.dp)
        .clip(RoundedCornerShape(12.dp))
        .background(Card2)
    // Only a non-blank link makes the card clickable; with a blank link, taps do nothing.
    if (promo.linkUrl.isNotBlank()) {
        modifier = modifier.clickable {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(promo.linkUrl)))
        }
    }
    Column(modifier) {
        // Blank fields are skipped one by one, so a promo may show any mix of image, title and
        // text.
        if (promo.imageUrl.isNotBlank()) {
            // The image is cropped to a 3:1 strip across the full card width.
            AsyncImage(
                model = promo.imageUrl,
                contentDescription = promo.title,
                modifier = Modifier.fillMaxWidth().aspectRatio(3f),
                contentScale = ContentScale.Crop,
            )
        }
        Column(Modifier.padding(14.dp)) {
            if (promo.title.isNotBlank()) {
                Text(promo.title, color = titleColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            if (promo.text.isNotBlank()) {
                Text(promo.text, color = TextMuted, fontSize = 13.sp)
            }
            // Called for every promo; what shows for countdownAt is decided by MatchCountdown.
            MatchCountdown(promo.countdownAt)
        }
    }
}

@Composable
internal fun FeaturedHero(channel: Channel, categoryName: String, onPlay: (Channel) -> Unit) {
    // The card and its Watch button both call onPlay with the same channel.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Card2)
            .clickable { onPlay(channel) }
            .padding(14.dp),
    ) {
        ChannelLogo(channel, Modifier.fillMaxWidth().aspectRatio(2.2f), 36.sp)
        Spacer(Modifier.height(10.dp))
        // Uppercased after interpolation, so the category "News" shows as "FEATURED · NEWS".
        Text("FEATURED · $categoryName".uppercase(), color = Teal, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                channel.name, color = TextMain, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
            )
            Button(onClick = { onPlay(channel) }, colors = ButtonDefaults.buttonColors(containerColor = Purple)) {
                Icon(Icons.Filled.PlayArrow, contentDescription = null)
                Text("Watch")
            }
        }
    }
}

@Composable
internal fun LiveMatchesStrip(matches: List<LiveMatch>, onOpenMatches: () -> Unit, onOpenMatch: (LiveMatch) -> Unit) {
    Column(Modifier.padding(vertical = 8.dp)) {
        RowHeader("⚡ Live matches", Teal, onOpenMatches)
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Every match card gets a fixed 300 dp width. Items carry no key, so their position
            // identifies them.
            items(matches) { m ->
                Box(Modifier.width(300.dp)) { MatchListCard(m, { onOpenMatch(m) }) }
            }
        }
    }
}

/** A titled row of at most limit channels, with "See all" when onOpenCategory is given. */
@Composable
internal fun ChannelRow(
    title: String,
    titleColor: Color,
    channels: List<Channel>,
    onPlay: (Channel) -> Unit,
    onOpenCategory: (() -> Unit)? = null,
    limit: Int = Int.MAX_VALUE,
) {
    // take returns the whole list when limit is larger, so the default means no cap. For example,
    // 25 channels with limit 10 show the first 10.
    val shown = channels.take(limit)
    Column(Modifier.padding(vertical = 8.dp)) {
        // A null onOpenCategory hides the See all button, since RowHeader draws it only when a
        // callback is given.
        RowHeader(title, titleColor, onOpenCategory)
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // ChannelRowNoContentType returns null for every argument. ChannelRowContentType and
            // ChannelRowItem get the same shown list that sets the item count, so indices stay in
            // range.
            items(shown.size, contentType = ChannelRowContentType(ChannelRowNoContentType(), shown)) { i ->
                ChannelRowItem(shown, onPlay)(this, i)
            }
        }
    }
}

@Composable
private fun RowHeader(title: String, titleColor: Color, onSeeAll: (() -> Unit)?) {
    // The fixed 44 dp height keeps headers the same size with or without a See all button.
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp).height(44.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One line with ellipsis and weight(1f) lets a long title shrink before it can push the
        // button off the row.
        Text(
            title, color = titleColor, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
        )
        if (onSeeAll != null) {
            TextButton(onClick = onSeeAll) { Text("See all", color = Purple, fontSize = 13.sp) }
        }
    }
}

@Composable
internal fun ChannelCard(channel: Channel, onPlay: (Channel) -> Unit) {
    // A fixed 140 dp width. With the logo's 1.62 aspect ratio, the logo is about 86 dp tall (140 /
    // 1.62).
    Column(Modifier.width(140.dp).clickable { onPlay(channel) }) {
        Box {
            ChannelLogo(channel, Modifier.fillMaxWidth().aspectRatio(1.62f), 22.sp)
            // The badge is drawn in the Box after the logo, so it overlays the logo's top-left
            // corner.
            if (channel.isLive) {
                Text(
                    "● LIVE", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .padding(6.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Purple)
                        .padding(horizontal = 6.dp, vertical = 1.dp),
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            channel.name, color = TextMain, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 2, overflow = TextOverflow.Ellipsis, lineHeight = 17.sp,
        )
    }
}

/** The channel's logo, or the first two letters of its name when it has none. */
@Composable
private fun ChannelLogo(channel: Channel, modifier: Modifier, fontSize: TextUnit) {
    // Clip and background are added to the caller's modifier, so the size the caller sets also
    // bounds the rounded backdrop.
    Box(
        modifier.clip(RoundedCornerShape(12.dp)).background(Card2),
        contentAlignment = Alignment.Center,
    ) {
        // A blank logoUrl falls back to initials. For example, "ab news" shows "AB", and a
        // one-letter name shows just that letter.
        if (channel.logoUrl.isNotBlank()) {
            AsyncImage(
                model = channel.logoUrl,
                contentDescription = channel.name,
                modifier = Modifier.fillMaxSize().padding(8.dp),
                contentScale = ContentScale.Fit,
            )
        } else {
            Text(channel.name.take(2).uppercase(), color = Purple, fontSize = fontSize, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
internal fun ErrorBox(msg: String, onRetry: () -> Unit) {
    // Fills the space it is given and centres the icon, message and Retry button. Retry only calls
    // onRetry, so the caller decides what reloading means.
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(Icons.Outlined.CloudOff, contentDescription = null, modifier = Modifier.size(44.dp), tint = TextMuted)
        Spacer(Modifier.height(12.dp))
        Text(msg, color = TextMain, fontSize = 15.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(14.dp))
        Button(onClick = onRetry, colors = ButtonDefaults.buttonColors(containerColor = Purple)) { Text("Retry") }
    }
}

@Composable
internal fun OffAir(text: String) {
    // Uses the same centred layout as ErrorBox, but without a button.
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(Icons.Outlined.TvOff, contentDescription = null, modifier = Modifier.size(44.dp), tint = TextMuted)
        Spacer(Modifier.height(12.dp))
        Text(text, color = TextMain, fontSize = 15.sp, textAlign = TextAlign.Center)
    }
}

/**
 * Channels of every category whose name holds every term of query (CategoryGrid's rule), each
 * channel once.
 */
@Composable
internal fun SearchResults(categories: List<Category>, query: String, onPlay: (String) -> Unit) {
    // Recomputed only when categories or query change. For example, "  one  hd " splits into
    // ["one", "hd"], so "Sport One HD" matches and "One News" does not. A blank query gives no
    // terms, and all() over no terms is true, so every channel is listed.
    val hits = remember(categories, query) {
        val terms = query.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
        // Because distinctBy keeps the first occurrence, a channel found in two categories shows
        // the name of the earlier category.
        categories
            .flatMap { c -> c.channels.map { SearchHit(it, c.name) } }
            .filter { hit -> terms.all { term -> hit.channel.name.contains(term, ignoreCase = true) } }
            .distinctBy { it.channel.id }
    }
    // onPlay takes a channel id, so each result tap passes the hit's channel id up.
    LazyColumn(Modifier.fillMaxSize()) {
        // The count header is the first list item, so it scrolls away with the results.
        item { SearchCountHeader(hits)(this) }
        // The key lambda reads each hit's channel id. distinctBy above made those ids unique,
        // which LazyColumn requires of keys.
        items(
            hits.size,
            key = SearchKeyFn({ (it as SearchHit).channel.id }, hits),
            contentType = SearchResultsContentType(SearchNoContentType, hits),
        ) { i -> SearchResultsItem(hits) { onPlay(it.id) }.invoke(this, i) }
    }
}

@Composable
internal fun SearchResultRow(hit: SearchHit, onPlay: (Channel) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onPlay(hit.channel) }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 72 dp wide at the cards' 1.62 ratio, which makes the logo about 44 dp tall.
        ChannelLogo(hit.channel, Modifier.width(72.dp).aspectRatio(1.62f), 16.sp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(hit.channel.name, color = TextMain, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(hit.categoryName, color = TextMuted, fontSize = 12.sp, maxLines = 1)
        }
        // Only the row is clickable; the icon's description labels the play action for
        // accessibility.
        Icon(Icons.Filled.PlayArrow, contentDescription = "Play ${hit.channel.name}", tint = Purple)
    }
}
