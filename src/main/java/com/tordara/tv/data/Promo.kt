package com.tordara.tv.data

/** Promo / banner. */
data class Promo(
    val id: String = "",
    val type: String = "text",
    val title: String = "",
    val text: String = "",
    val imageUrl: String = "",
    val linkUrl: String = "",
    val countdownAt: String = "",
    val accent: String = "",
    val placement: String = "top",
)
