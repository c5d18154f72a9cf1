package cn.valviren.bizhichongyuan.ui.theme

import androidx.compose.ui.graphics.Color

enum class AppThemeMode(
    val id: String,
    val label: String,
    /** Picker swatch color. */
    val preview: Color,
) {
    GREEN("green", "春日原野", SpringGreen),
    LAKE("lake", "夏日湖光", SummerLake),
    AMBER("amber", "秋日晚风", AutumnAmber),
    STAR("star", "冬夜星河", WinterNight),
    ;

    /** Secondary color, paired from another season. */
    val secondaryColor: Color
        get() =
            when (this) {
                // Pairings are not mutual: GREEN takes LAKE's color, but LAKE takes STAR's.
                GREEN -> SummerLake
                LAKE -> WinterNight
                AMBER -> SpringGreen
                STAR -> AutumnAmber
            }

    /** Tertiary accent color, paired from another season. */
    val tertiaryColor: Color
        get() =
            when (this) {
                // There are only two tertiary colors, each shared by two modes.
                GREEN -> AutumnAmber
                LAKE -> AutumnAmber
                AMBER -> SummerLake
                STAR -> SummerLake
            }

    companion object {
        val DEFAULT = GREEN
        /**
         * Picker order is declaration order, so reordering the entries reorders the picker.
         */
        val PICKER: List<AppThemeMode> = entries.toList()

        /** Unknown or missing ids fall back to [DEFAULT]. */
        fun of(id: String?): AppThemeMode = entries.firstOrNull { it.id == id } ?: DEFAULT
    }
}
