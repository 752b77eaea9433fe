/*
 * A named category with an icon and the channels it contains.
 */
package com.tordara.tv.data

data class Category(
    val id: String = "",
    val name: String = "",
    val icon: String = "",
    val channels: List<Channel> = emptyList()
)
