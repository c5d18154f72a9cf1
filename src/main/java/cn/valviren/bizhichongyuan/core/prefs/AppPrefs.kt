/*
 * Holds one snapshot of the user's preferences, and its defaults are what a fresh install sees.
 * AppSettings reads each field on load and writes each one on save, so a field added here must
 * also be added there.
 */
package cn.valviren.bizhichongyuan.core.prefs

import cn.valviren.bizhichongyuan.core.theme.ThemeCatalog
import cn.valviren.bizhichongyuan.ui.theme.AppThemeMode

/** 本地持久化的用户偏好设置。 */
data class AppPrefs(
    val fontScale: Float = 1.0f,   // 字号倍率：1.0 / 1.15 / 1.3
    val darkMode: Int = MODE_SYSTEM, // 深浅模式：0 系统 / 1 浅色 / 2 深色
    val themeModeId: String = AppThemeMode.DEFAULT.id, // 主题模式 id
    val nickname: String = "",     // 昵称
    val powerSave: Boolean = false,
    val bgmEnabled: Boolean = true,
    val sfxEnabled: Boolean = true,
    val hintSoundEnabled: Boolean = true,
    val prismEnabled: Boolean = true,
    val unlockedThemes: Set<String> = ThemeCatalog.DEFAULT_UNLOCKED,
    val selectedThemeId: String = ThemeCatalog.DEFAULT_SELECTED,
    val childMode: Boolean = false,
    val prismFreeUsesLeft: Int = DEFAULT_PRISM_FREE_USES,
) {
    /**
     * darkMode holds one of these three ints, and load passes any stored int through unchecked.
     */
    companion object {
        const val MODE_SYSTEM = 0
        const val MODE_LIGHT = 1
        const val MODE_DARK = 2

        /** 可选字号档位 */
        val FONT_SCALES = listOf(1.0f, 1.15f, 1.3f)

        /** 棱镜功能的默认剩余免费次数。 */
        const val DEFAULT_PRISM_FREE_USES = 1
    }
}
