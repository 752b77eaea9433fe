/*
 * Defines a fixed dark palette and applies it through Material 3. The palette colors feed one dark
 * color scheme, and the theme function passes that scheme, with the caller's content, to
 * MaterialTheme.
 */
package com.tordara.tv.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Palette.
val Purple = Color(0xFF9B59B6)
val PurpleDeep = Color(0xFF6C2BD9)
val Teal = Color(0xFF1ABC9C)
val TealDeep = Color(0xFF0F9B81)

val Bg = Color(0xFF0D0D12)
val Card = Color(0xFF171922)
val Card2 = Color(0xFF1E212C)
val Line = Color(0xFF2A2E3A)
val TextMain = Color(0xFFE7E9EE)
val TextMuted = Color(0xFF9AA0AD)

// Accent color, same as Purple.
val Accent = Purple

/**
 * Roles not set here keep darkColorScheme defaults; this one scheme is used every time, with no
 * light variant.
 */
private val Scheme: ColorScheme = darkColorScheme(
    primary = Purple,
    onPrimary = Color.White,
    secondary = Teal,
    onSecondary = Color.White,
    background = Bg,
    onBackground = TextMain,
    surface = Card,
    onSurface = TextMain,
    surfaceVariant = Card2,
    onSurfaceVariant = TextMuted,
)

@Composable
fun TordaRaTvTheme(content: @Composable () -> Unit) {
    // Composables inside content read these colors through MaterialTheme.colorScheme.
    MaterialTheme(colorScheme = Scheme, content = content)
}
