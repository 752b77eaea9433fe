package com.tordara.tv

/**
 * Same file name both stores open, so they share one preferences file.
 */
private const val PREFS = "tordara_tv"
