/*
 * Maps AppPrefs to and from the "app_settings" SharedPreferences file, with one key per field
 * named after its property. load rebuilds a complete AppPrefs and uses defaults for absent keys.
 * save writes all fields in one editor batch, so a caller changes a single setting by copying the
 * loaded value and saving the whole object.
 */
package cn.valviren.bizhichongyuan.core.prefs

import android.content.Context
import cn.valviren.bizhichongyuan.core.theme.ThemeCatalog
import cn.valviren.bizhichongyuan.ui.theme.AppThemeMode

/** 偏好读写，SharedPreferences 存储。 */
object AppSettings {

    private const val PREFS = "app_settings"

    fun load(context: Context): AppPrefs {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Some stored values are checked on the way in. themeModeId goes through AppThemeMode.of
        // and is stored back as that mode's id. A missing or empty theme set becomes
        // DEFAULT_UNLOCKED. A selectedThemeId absent from ThemeCatalog.ALL reverts to
        // DEFAULT_SELECTED, so a removed theme id "x" loads as the default.
        return AppPrefs(
            fontScale = p.getFloat("fontScale", 1.0f),
            darkMode = p.getInt("darkMode", AppPrefs.MODE_SYSTEM),
            themeModeId = AppThemeMode.of(p.getString("themeModeId", null)).id,
            nickname = p.getString("nickname", "") ?: "",
            powerSave = p.getBoolean("powerSave", false),
            bgmEnabled = p.getBoolean("bgmEnabled", true),
            sfxEnabled = p.getBoolean("sfxEnabled", true),
            hintSoundEnabled = p.getBoolean("hintSoundEnabled", true),
            prismEnabled = p.getBoolean("prismEnabled", true),
            unlockedThemes = p.getStringSet("unlockedThemes", null)?.toSet()
                ?.takeIf { it.isNotEmpty() } ?: ThemeCatalog.DEFAULT_UNLOCKED,
            selectedThemeId = p.getString("selectedThemeId", null)
                ?.takeIf { id -> ThemeCatalog.ALL.any { it.id == id } }
                ?: ThemeCatalog.DEFAULT_SELECTED,
            childMode = p.getBoolean("childMode", false),
            prismFreeUsesLeft = p.getInt("prismFreeUsesLeft", AppPrefs.DEFAULT_PRISM_FREE_USES),
        )
    }

    fun save(context: Context, prefs: AppPrefs) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // load right after save already sees the new values.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putFloat("fontScale", prefs.fontScale)
            .putInt("darkMode", prefs.darkMode)
            .putString("themeModeId", prefs.themeModeId)
            .putString("nickname", prefs.nickname)
            .putBoolean("powerSave", prefs.powerSave)
            .putBoolean("bgmEnabled", prefs.bgmEnabled)
            .putBoolean("sfxEnabled", prefs.sfxEnabled)
            .putBoolean("hintSoundEnabled", prefs.hintSoundEnabled)
            .putBoolean("prismEnabled", prefs.prismEnabled)
            .putStringSet("unlockedThemes", prefs.unlockedThemes)
            .putString("selectedThemeId", prefs.selectedThemeId)
            .putBoolean("childMode", prefs.childMode)
            .putInt("prismFreeUsesLeft", prefs.prismFreeUsesLeft)
            .apply()
    }

}
