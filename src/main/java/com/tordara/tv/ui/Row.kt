/*
 * Defines the closed set of row variants, each carrying only its own payload; because Row is
 * sealed, a when over it must cover every variant or fall back to an else branch.
 */
package com.tordara.tv.ui

import com.tordara.tv.data.Category
import com.tordara.tv.data.Channel
import com.tordara.tv.data.LiveMatch
import com.tordara.tv.data.Promo

internal sealed interface Row {
    data class Banner(
        val text: String,
    ) : Row

    data object RotationNotice : Row

    data class PromoBlock(
        val promo: Promo,
    ) : Row

    data class LiveMatches(
        val matches: List<LiveMatch>,
    ) : Row

    data class Favs(
        val channels: List<Channel>,
    ) : Row

    data class Featured(
        val channel: Channel,
        val categoryName: String,
    ) : Row

    data class Cat(
        val category: Category,
    ) : Row
}
