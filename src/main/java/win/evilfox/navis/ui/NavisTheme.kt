/*
 * Wraps content in a dark Material 3 colour scheme built from colour resources, over a full-screen
 * vertical gradient from bg_start to bg_end. bg_start doubles as background, surface and
 * onPrimary, and ink serves as every on-colour, so text keeps one colour on every surface.
 */
package win.evilfox.navis.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.colorResource
import win.evilfox.navis.R

/** Тема Navis: акценты и текст из ресурсов цветов, фон — градиент bg_start → bg_end. */
@Composable
fun NavisTheme(content: @Composable () -> Unit) {
    val bgStart = colorResource(R.color.bg_start)
    val bgEnd = colorResource(R.color.bg_end)
    val ink = colorResource(R.color.ink)
    val colors = darkColorScheme(
        primary = colorResource(R.color.accent),
        onPrimary = bgStart,
        primaryContainer = colorResource(R.color.accent_deep),
        onPrimaryContainer = ink,
        background = bgStart,
        onBackground = ink,
        surface = bgStart,
        onSurface = ink,
        onSurfaceVariant = ink,
    )
    MaterialTheme(colorScheme = colors) {
        // The gradient is drawn by this Box, not by the scheme's background, so content shows it
        // only where it paints no background of its own.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(bgStart, bgEnd)))) {
            content()
        }
    }
}
