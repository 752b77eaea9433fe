package com.tordara.tv.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * DrawerRowIcon — icon slot of a drawer row: draws `icon` tinted with
 * `iconTint`, using `label` as its content description.
 */
internal class DrawerRowIcon(
    private val icon: ImageVector,
    private val label: String,
    private val iconTint: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // label doubles as the accessibility description, so renaming a row also changes what
        // screen readers announce.
        Icon(icon, contentDescription = label, tint = iconTint)
    }
}
