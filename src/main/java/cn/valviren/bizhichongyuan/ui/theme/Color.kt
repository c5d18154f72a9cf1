package cn.valviren.bizhichongyuan.ui.theme

import androidx.compose.ui.graphics.Color

// ===== Season seed colors =====

val SpringGreen = Color(0xFF6FA86B)
val SummerLake = Color(0xFF4E9BB5)
val AutumnAmber = Color(0xFFC98B5E)
val WinterNight = Color(0xFF5C6BA8)

/** Main text color. */
val InkPrimary = Color(0xFF2B2722)

val PaperWhite = Color(0xFFF7F4EE)

/** Dark background. */
val DeepNightBg = Color(0xFF12141B)

/** Gold used for reward highlights. */
val RewardGold = Color(0xFFD9A05B)

// ===== Timer state colors =====
val TimerSafe = Color(0xFF5DA271)
val TimerWarn = Color(0xFFD99A4E)
val TimerDanger = Color(0xFFD06B5C)

// ===== Alpha for hairline borders =====
val HairlineAlpha = 0.10f

// ===== Extra surface tones =====
val PaperSurface = Color(0xFFFDFBF5)
val PaperSurfaceDim = Color(0xFFF0EBE0)
/**
 * PaperSurfaceDim is darker than PaperSurface, but NightSurfaceDim is lighter than NightSurface.
 */
val NightSurface = Color(0xFF1B1E27)
val NightSurfaceDim = Color(0xFF242833)
