/*
 * Builds the app's Material 3 theme. The brand colours fill the primary, secondary and error roles
 * in both schemes. FenvaViaTheme picks the dark or light scheme from the flag its caller passes,
 * so the system setting is not read here.
 */
package com.fenvavia.ai.core.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Фирменные цвета приложения
val orangePrimary = Color(0xFFFF6D00)
val cyanDiagnostic = Color(0xFF00BCD4)
val mechanicRed = Color(0xFFE53935)

private val DarkColors = darkColorScheme(
    primary = orangePrimary,
    secondary = cyanDiagnostic,
    error = mechanicRed,
    background = Color(0xFF121212),
    surface = Color(0xFF1E1E1E)
)

/**
 * The light scheme sets only the three brand roles; background, surface and every other role keep
 * the Material 3 light defaults.
 */
private val LightColors = lightColorScheme(
    primary = orangePrimary,
    secondary = cyanDiagnostic,
    error = mechanicRed
)

@Composable
fun FenvaViaTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content
    )
}
