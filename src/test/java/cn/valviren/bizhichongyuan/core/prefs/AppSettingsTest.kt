/*
 * Checks that AppSettings stores AppPrefs through Robolectric's preferences. A fresh store loads
 * AppPrefs(), a saved value loads back equal, and unknown theme ids or an empty unlocked set load
 * as catalogue defaults.
 */
package cn.valviren.bizhichongyuan.core.prefs

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import cn.valviren.bizhichongyuan.core.theme.ThemeCatalog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppSettingsTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun saveThenLoadRoundTripsEveryField() {
        assertEquals(AppPrefs(), AppSettings.load(ctx))
        // Every positional field is given a value, so a field that save or load drops shows up as
        // an inequality.
        val p = AppPrefs(1.3f, AppPrefs.MODE_DARK, "star", "阿远", true, false, false, false, false, setOf("summer", "winter"), "summer", true, 0)
        AppSettings.save(ctx, p)
        assertEquals(p, AppSettings.load(ctx))
    }

    @Test
    fun unknownThemeIdsAndEmptyUnlockedSetFallBackToDefaults() {
        AppSettings.save(ctx, AppPrefs(themeModeId = "neon", selectedThemeId = "mars", unlockedThemes = emptySet()))
        val p = AppSettings.load(ctx)
        // An unknown theme mode loads as "green"; an unknown selected theme and an empty unlocked
        // set load as the catalogue defaults.
        assertEquals("green", p.themeModeId)
        assertEquals(ThemeCatalog.DEFAULT_SELECTED, p.selectedThemeId)
        assertEquals(ThemeCatalog.DEFAULT_UNLOCKED, p.unlockedThemes)
    }
}
