package com.tordara.tv.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

private const val SHARE_PAGE = "https://share-site.example"

/**
 * Builds the share URL, tagging it with a slug of [campaign] as the utm_campaign
 * (lowercased, non-alphanumeric runs turned into '-', trimmed, at most 60 chars, "app" if blank).
 */
private fun shareLink(campaign: String): String {
    // Example: "Big Match: Final!" becomes "big-match-final", and a campaign of only punctuation
    // becomes "app".
    val slug = campaign.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').take(60).ifBlank { "app" }
    return Uri.parse(SHARE_PAGE)
        .buildUpon()
        .appendQueryParameter("utm_source", "app_share")
        .appendQueryParameter("utm_medium", "share")
        .appendQueryParameter("utm_campaign", slug)
        .build()
        .toString()
}

/**
 * Open the Android share sheet for the given text plus a link derived from [campaign].
 */
fun shareText(
    context: Context,
    text: String,
    campaign: String,
) {
    val intent =
        Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            // The link goes on its own line after the text, in one plain-text body.
            putExtra(Intent.EXTRA_TEXT, "$text\n${shareLink(campaign)}")
        }
    // NEW_TASK lets this start from a context that is not an activity.
    context.startActivity(Intent.createChooser(intent, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
