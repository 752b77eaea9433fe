/*
 * Keeps the set of favorite IDs in a StateFlow and mirrors each change to SharedPreferences. init
 * must run before toggle, because toggle writes through the lateinit prefs.
 */
package com.tordara.tv

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Locally-stored favorite IDs, persisted in SharedPreferences. */
object FavoritesStore {
    private val _favorites = MutableStateFlow<Set<String>>(emptySet())
    val favorites: StateFlow<Set<String>> = _favorites.asStateFlow()

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        _favorites.value = prefs.getStringSet("favorites", emptySet())?.toSet() ?: emptySet()
    }

    fun isFavorite(id: String) = _favorites.value.contains(id)

    fun toggle(id: String) {
        val updated = _favorites.value.toMutableSet().also {
            // add returns false when the ID is already present, so toggling "a" on {"a"} gives an
            // empty set, while toggling "b" gives {"a","b"}.
            if (!it.add(id)) it.remove(id)
        }
        _favorites.value = updated
        prefs.edit().putStringSet("favorites", HashSet(updated)).apply()
    }
}
