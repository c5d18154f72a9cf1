/*
 * Sets one Material 3 Typography for the whole app, shared by the light and dark themes, with
 * every listed style on the generic sans-serif family. Weights drop from Bold for the largest
 * display sizes to Medium for titles and labels. Letter spacing grows as label size shrinks, from
 * 0.6.sp at 13.5.sp to 1.2.sp at 11.sp. Body text gets generous line heights: bodyLarge, for
 * example, is 26/15.5 ≈ 1.68 times its font size.
 */
package cn.valviren.bizhichongyuan.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.unit.sp

/**
 * The platform resolves a generic family, so no font files are needed. Styles not passed to
 * Typography below, such as headlineLarge, keep the Material defaults rather than this family.
 */
private val Sans: GenericFontFamily = FontFamily.SansSerif

/**
 * 字阶：加重字重 + 宽字距，层次鲜明；浅色/深色共用。
 * 全部使用 SansSerif 无衬线体。
 */
val AppTypography = Typography(
    displayLarge = TextStyle(fontFamily = Sans, fontWeight = FontWeight.Bold, fontSize = 40.sp, letterSpacing = 1.5.sp, lineHeight = 48.sp),
    displayMedium = TextStyle(fontFamily = Sans, fontWeight = FontWeight.Bold, fontSize = 34.sp, lineHeight = 42.sp),
    displaySmall = TextStyle(fontFamily = Sans, fontWeight = FontWeight.SemiBold, fontSize = 30.sp, lineHeight = 38.sp),
    headlineMedium = TextStyle(fontFamily = Sans, fontWeight = FontWeight.SemiBold, fontSize = 22.sp, lineHeight = 30.sp),
    headlineSmall = TextStyle(fontFamily = Sans, fontWeight = FontWeight.SemiBold, fontSize = 20.sp, lineHeight = 28.sp),
    titleLarge = TextStyle(fontFamily = Sans, fontWeight = FontWeight.SemiBold, fontSize = 19.sp, lineHeight = 26.sp),
    titleMedium = TextStyle(fontFamily = Sans, fontWeight = FontWeight.Medium, fontSize = 16.sp, lineHeight = 24.sp),
    titleSmall = TextStyle(fontFamily = Sans, fontWeight = FontWeight.Medium, fontSize = 14.sp, lineHeight = 21.sp),
    // —— 正文：略放大并加字距 ——
    bodyLarge = TextStyle(fontFamily = Sans, fontWeight = FontWeight.Normal, fontSize = 15.5.sp, letterSpacing = 0.2.sp, lineHeight = 26.sp),
    bodyMedium = TextStyle(fontFamily = Sans, fontWeight = FontWeight.Normal, fontSize = 14.sp, letterSpacing = 0.2.sp, lineHeight = 22.sp),
    bodySmall = TextStyle(fontFamily = Sans, fontWeight = FontWeight.Normal, fontSize = 12.5.sp, letterSpacing = 0.2.sp, lineHeight = 19.sp),
    // —— 标签：大字距 ——
    labelLarge = TextStyle(fontFamily = Sans, fontWeight = FontWeight.Medium, fontSize = 13.5.sp, letterSpacing = 0.6.sp, lineHeight = 19.sp),
    labelMedium = TextStyle(fontFamily = Sans, fontWeight = FontWeight.Medium, fontSize = 12.sp, letterSpacing = 0.8.sp, lineHeight = 17.sp),
    labelSmall = TextStyle(fontFamily = Sans, fontWeight = FontWeight.Medium, fontSize = 11.sp, letterSpacing = 1.2.sp, lineHeight = 16.sp),
)
