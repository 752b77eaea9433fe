package com.tordara.tv.ui.theme

// Lower-case names that the screens read, and TextSub for secondary text: aliases of the palette in Theme.kt
// (a file of their own, since `purple` and `Purple` would both compile to getPurple() in one file).
val accent = Accent
val bg = Bg
val card2 = Card2
val line = Line
val purple = Purple
val teal = Teal
val textMain = TextMain
val textMuted = TextMuted
val TextSub = TextMuted
