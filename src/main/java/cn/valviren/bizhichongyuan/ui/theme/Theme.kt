package cn.valviren.bizhichongyuan.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance

/** Panel surface: on dark backgrounds (luminance < 0.4) the surface is lifted 9% toward white;
 *  otherwise the plain surface is used.
 */
@Composable
fun panelSurfaceColor(): Color {
    val cs = MaterialTheme.colorScheme
    // A background such as DeepNightBg falls far below 0.4 and gets the lifted panel. PaperWhite
    // stays well above it and keeps cs.surface.
    return if (cs.background.luminance() < 0.4f) lerp(cs.surface, Color.White, 0.09f) else cs.surface
}

@Composable
fun BiZhiChongYuanTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    mode: AppThemeMode = AppThemeMode.DEFAULT,
    content: @Composable () -> Unit,
) {
    // The color scheme is rebuilt only when dark mode or the theme mode changes.
    val scheme =
        remember(darkTheme, mode) {
            if (darkTheme) darkSchemeOf(mode) else lightSchemeOf(mode)
        }
    // Shapes and typography are the same for every mode and tone; only the color scheme varies.
    MaterialTheme(
        colorScheme = scheme,
        shapes = AppShapes,
        typography = AppTypography,
        content = content,
    )
}
