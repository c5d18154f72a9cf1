/*
 * Turns an AppThemeMode into a Material 3 ColorScheme for light or dark display, using its three
 * seed colors (preview, secondaryColor, tertiaryColor) along with fixed paper, ink and night
 * surface colors. Each accent slot gets its seed, and each container slot gets the same seed at
 * low alpha, so containers tint whatever sits beneath them. The dark builder first lifts the seeds
 * toward white, but uses the lifted colors only for the accent slots.
 */
package cn.valviren.bizhichongyuan.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

// ────────────────── 根据主题种子动态组装 ColorScheme ──────────────────
//
// 设计要点：
//   - 所有按钮强调色（primary）= 主题色本身，绿色主题=绿、橙色主题=橙
//   - 组件底色（primaryContainer）= 主题色的低透明度淡底
//   - 表面统一暖白/水墨灰；夜间模式保持同一色相，仅把强调色微提亮

/** 夜间模式下把种子色提亮，防止压暗后"发灰"；色相全程不变 */
private fun Color.liftForDark(): Color = lerp(this, Color.White, 0.26f)

/** 浅色模式：「实心主题色按钮 + 低透明度淡底」注入到 ColorScheme */
fun lightSchemeOf(mode: AppThemeMode): ColorScheme {
    // Text on the tinted containers uses InkPrimary rather than PaperWhite, because a seed at
    // 12–14% alpha over the light surfaces stays pale. Any slots not passed here keep the
    // lightColorScheme defaults.
    return lightColorScheme(
        primary = mode.preview,
        onPrimary = PaperWhite,
        primaryContainer = mode.preview.copy(alpha = 0.14f),   // 14% 淡底
        onPrimaryContainer = InkPrimary,
        secondary = mode.secondaryColor,
        onSecondary = PaperWhite,
        secondaryContainer = mode.secondaryColor.copy(alpha = 0.12f),
        onSecondaryContainer = InkPrimary,
        tertiary = mode.tertiaryColor,
        onTertiary = PaperWhite,
        tertiaryContainer = mode.tertiaryColor.copy(alpha = 0.14f),
        onTertiaryContainer = InkPrimary,
        background = PaperWhite,
        onBackground = InkPrimary,
        surface = PaperSurface,
        onSurface = InkPrimary,
        surfaceVariant = PaperSurfaceDim,
        onSurfaceVariant = InkPrimary.copy(alpha = 0.68f),
        outline = InkPrimary.copy(alpha = 0.16f),
        outlineVariant = InkPrimary.copy(alpha = 0.08f),
        surfaceContainer = PaperSurfaceDim,
        surfaceContainerLow = PaperSurface,
    )
}

/**
 * Mirrors lightSchemeOf slot by slot, swapping in the night surface colors and reversing the roles
 * of ink and paper for text.
 */
fun darkSchemeOf(mode: AppThemeMode): ColorScheme {
    // Compose's lerp moves each seed 26% of the way toward white. The three lifted values feed
    // only primary, secondary and tertiary.
    val lifted = mode.preview.liftForDark()
    val liftedSec = mode.secondaryColor.liftForDark()
    val liftedTer = mode.tertiaryColor.liftForDark()
    // Because the lifted accents are light, their on-colors use the dark background DeepNightBg.
    return darkColorScheme(
        primary = lifted,
        onPrimary = DeepNightBg,
        primaryContainer = mode.preview.copy(alpha = 0.22f),  // 用原色带透明度压一层，不用提亮后的色
        onPrimaryContainer = PaperWhite,
        secondary = liftedSec,
        onSecondary = DeepNightBg,
        secondaryContainer = mode.secondaryColor.copy(alpha = 0.16f),  // 同上，原色压透明
        onSecondaryContainer = PaperWhite,
        tertiary = liftedTer,
        onTertiary = DeepNightBg,
        tertiaryContainer = mode.tertiaryColor.copy(alpha = 0.18f),  // 同上，原色压透明
        onTertiaryContainer = PaperWhite,
        background = DeepNightBg,
        onBackground = PaperWhite,
        surface = NightSurface,
        onSurface = PaperWhite,
        surfaceVariant = NightSurfaceDim,
        onSurfaceVariant = PaperWhite.copy(alpha = 0.70f),
        outline = PaperWhite.copy(alpha = 0.18f),
        outlineVariant = PaperWhite.copy(alpha = 0.08f),
        surfaceContainer = NightSurfaceDim,
        surfaceContainerLow = NightSurface,
    )
}
