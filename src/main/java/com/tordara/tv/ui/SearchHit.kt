package com.tordara.tv.ui

import com.tordara.tv.data.Channel

/** A channel-search result: the matching [channel] and the display name of its category. */
internal data class SearchHit(val channel: Channel, val categoryName: String)
