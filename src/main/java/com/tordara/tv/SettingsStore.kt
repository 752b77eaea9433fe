/*
 * Holds two user settings as StateFlows, which keep their defaults until init loads the saved
 * values. Each setter updates its flow first, then queues a write with apply(). Setters need init
 * to have run, because prefs is lateinit.
 */
package com.tordara.tv

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persisted user preferences (keep-screen-on + video height cap), exposed
 * as StateFlows.
 */
object SettingsStore {
    private val _keepScreenOn = MutableStateFlow(true)
    val keepScreenOn: StateFlow<Boolean> = _keepScreenOn.asStateFlow()

    /**
     * 0 matches VideoQuality.AUTO, meaning no height cap.
     */
    private val _maxHeight = MutableStateFlow(0)
    val maxHeight: StateFlow<Int> = _maxHeight.asStateFlow()

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        _keepScreenOn.value = prefs.getBoolean("keep_screen_on", true)
        _maxHeight.value = prefs.getInt("max_height", 0)
    }

    fun setKeepScreenOn(value: Boolean) {
        _keepScreenOn.value = value
        prefs.edit().putBoolean("keep_screen_on", value).apply()
    }

    fun setMaxHeight(value: Int) {
        _maxHeight.value = value
        prefs.edit().putInt("max_height", value).apply()
    }
}
