/*
 * Draws the brand name as one bold, single-line Text built from two colored spans, sized by the
 * caller's fontSize.
 */
package com.tordara.tv.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import com.tordara.tv.ui.theme.Purple
import com.tordara.tv.ui.theme.Teal

/** The brand name as text: "TORDARA" in purple, "TV" in teal. */
@Composable
fun Wordmark(fontSize: TextUnit) {
    Text(
        buildAnnotatedString {
            withStyle(SpanStyle(color = Purple)) { append("TORDARA") }
            // The space before the second word sits inside the Teal span, so the gap belongs to
            // that span.
            withStyle(SpanStyle(color = Teal)) { append(" TV") }
        },
        fontSize = fontSize,
        fontWeight = FontWeight.ExtraBold,
        maxLines = 1,
    )
}
