package pl.meldador.intercom.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Palette: yellow accents on near-black panels.
val AjaYellow = Color(0xFFFFC400)
val AjaAmber = Color(0xFFF59E0B)
val AjaBlue = Color(0xFF36A8FF)
val AjaCyan = Color(0xFF22D3EE)
val AjaRed = Color(0xFFFF4D55)
val AjaGreen = Color(0xFF42D392)
val AjaInk = Color(0xFF090B0E)
val AjaPanel = Color(0xFF15191F)
val AjaPanelRaised = Color(0xFF20262E)
val AjaMuted = Color(0xFF9AA4B2)
val AjaVideo = Color(0xFF8B5CF6) // video-routing tint
val AjaVideoDim = Color(0xFFC4B5FD) // video-routing secondary text
val AjaVideoInk = Color(0xFF0D1013) // dark ink on a video-tinted button
val AjaAdminEye = Color(0xFFD98A8A) // admin eye tint
val AjaAdminEyeInk = Color(0xFF1A0C0D) // dark ink on an admin-eye button

/**
 * Roles left out here keep the Material 3 dark defaults. Black is the text color on the yellow and
 * blue accents.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = AjaYellow,
    onPrimary = Color.Black,
    secondary = AjaBlue,
    onSecondary = Color.Black,
    background = AjaInk,
    onBackground = Color(0xFFF3F5F7),
    surface = AjaPanel,
    onSurface = Color(0xFFF3F5F7),
    surfaceVariant = AjaPanelRaised,
    onSurfaceVariant = AjaMuted,
    error = AjaRed,
    outline = Color(0xFF414955),
)

private val LightColors: ColorScheme = lightColorScheme(
    primary = Color(0xFF795A00),
    secondary = Color(0xFF00639A),
    error = Color(0xFFB3261E),
)

@Composable
fun AjaTheme(content: @Composable () -> Unit) {
    val isDark = isSystemInDarkTheme()
    // The dark palette is used regardless of the system setting.
    val colors = if (isDark) DarkColors else DarkColors
    // Only colors are themed here. Typography and shapes stay at the Material defaults.
    MaterialTheme(colorScheme = colors, content = content)
}
