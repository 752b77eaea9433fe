/*
 * Names the one SharedPreferences file that both stores open.
 */
package com.tordara.tv

internal const val PREFS = "tordara_tv"
