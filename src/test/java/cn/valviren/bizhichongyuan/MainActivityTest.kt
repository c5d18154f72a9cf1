/*
 * Runs MainActivity under Robolectric with a manually driven Compose clock. It checks the consent
 * flow, the home buttons and links, settings navigation, the colours drawn for saved theme prefs,
 * the update dialog after consent, and SoundCore's switches. launch() records every scenario so
 * @After can close it, and advance() steps Compose time and the main looper together in 100 ms
 * slices. The sound tests read SoundCore's private SoundPool and MediaPlayer fields by reflection.
 * The update test sets a system property and clears it in finally.
 */
package cn.valviren.bizhichongyuan

import android.app.Application
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.valviren.bizhichongyuan.ads.AdManager
import cn.valviren.bizhichongyuan.core.audio.SoundCore
import cn.valviren.bizhichongyuan.core.config.AppConfig
import cn.valviren.bizhichongyuan.core.consent.ConsentManager
import cn.valviren.bizhichongyuan.core.prefs.AppPrefs
import cn.valviren.bizhichongyuan.core.prefs.AppSettings
import cn.valviren.bizhichongyuan.core.update.AppUpdateManager
import cn.valviren.bizhichongyuan.core.wallpaper.WallpaperEngineService
import cn.valviren.bizhichongyuan.stubs.UpdateServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h914dp")
class MainActivityTest {
    /**
     * Activities come from ActivityScenario; the rule only reaches their compositions and clock.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Every scenario launched in a test, so each can be closed afterwards.
     */
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    /** The start's infinite animations would keep later tests' Compose clocks busy. */
    @After
    fun closeActivities() = scenarios.forEach { it.close() }

    private fun launch(): ActivityScenario<MainActivity> {
        // autoAdvance must be off before launch so startup animations never run on their own. Two
        // seconds then pass so the first screen settles.
        rule.mainClock.autoAdvance = false
        return ActivityScenario.launch(MainActivity::class.java).also { scenarios += it; advance() }
    }

    private fun advance(ms: Long = 2_000) {
        // Time moves in whole 100 ms steps: the default 2000 ms is 20 rounds, 150 advances only
        // 100, and anything under 100 advances nothing.
        repeat((ms / 100).toInt()) {
            rule.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    private fun tap(text: String) {
        // onNodeWithText fails when the text matches no node or several, so every tap also asserts
        // that its label is unique.
        rule.onNodeWithText(text).performClick()
        advance()
    }

    private fun ActivityScenario<MainActivity>.activity(): MainActivity {
        lateinit var a: MainActivity
        // onActivity runs synchronously, so a is set before it is returned.
        onActivity { a = it }
        return a
    }

    /**
     * Collects each TextView's text depth first, whether or not it is shown.
     */
    private fun viewTexts(v: View): List<String> =
        (if (v is TextView) listOf(v.text.toString()) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { viewTexts(v.getChildAt(it)) } else emptyList())

    @Test
    fun firstLaunchAgreeShowsHomeStoresConsentAndInitsAds() {
        // Nothing is stored yet, so the start shows the consent dialog. Agreeing must both store
        // consent and leave the ad SDK ready, although onCreate skipped AdManager.init.
        launch()
        tap("同意并继续")
        rule.onNodeWithText("去系统壁纸里启用").assertExists()
        assertTrue(ConsentManager.hasAgreed(app))
        assertTrue(AdManager.sdkReady)
    }

    @Test
    fun exitFinishesAndLaterLaunchSkipsDialog() {
        val first = launch()
        val activity = first.activity()
        // Exit finishes the activity without storing consent.
        tap("退出应用")
        assertTrue(activity.isFinishing)
        first.close()
        // Consent is stored directly, so the second launch must go straight home, since AppRoot
        // reads consent when it starts.
        ConsentManager.agree(app)
        launch()
        rule.onNodeWithText("同意并继续").assertDoesNotExist()
        rule.onNodeWithText("去系统壁纸里启用").assertExists()
    }

    @Test
    fun homeButtonsLinksAndBanner() {
        ConsentManager.agree(app)
        val activity = launch().activity()
        // nextStartedActivity removes the intent it returns, so each call yields the one started
        // by the latest tap.
        val started = { shadowOf(activity).nextStartedActivity }
        tap("去系统壁纸里启用")
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, started().action)
        tap("先预览效果")
        val preview = started()
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, preview.action)
        assertEquals(
            ComponentName(app, WallpaperEngineService::class.java),
            preview.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName::class.java),
        )
        tap("打开拼合（占位）")
        assertTrue(ShadowToast.getTextOfLatestToast().contains("拼合"))
        tap("《用户协议》")
        assertEquals(Intent.ACTION_VIEW to AppConfig.URL_AGREEMENT, started().let { it.action to it.dataString })
        tap("《隐私协议》")
        assertEquals(AppConfig.URL_PRIVACY, started().dataString)
        // Three more seconds let the banner load. Its ad is a classic TextView whose text starts
        // with the ad prefix, so the view tree is searched rather than semantics.
        advance(3_000)
        assertTrue(viewTexts(activity.window.decorView).any { it.startsWith("广告 ") })
    }

    @Test
    fun settingsBackButtonAndSystemBackReturnHome() {
        ConsentManager.agree(app)
        val scenario = launch()
        tap("设置")
        // The version line proves that the settings screen, not home, is showing.
        rule.onNodeWithText("版本 1.0.0（1000000）").assertExists()
        tap("返回")
        rule.onNodeWithText("去系统壁纸里启用").assertExists()
        tap("设置")
        // System back goes through the dispatcher to the BackHandler that AppRoot registers only
        // on settings, so it must return home without finishing the activity.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        advance()
        rule.onNodeWithText("去系统壁纸里启用").assertExists()
        assertFalse(scenario.activity().isFinishing)
    }

    /** Luminance of a blank corner of the page, colour of the first button, luminance of the title's text colour. */
    private fun drawnColors(prefs: AppPrefs): Triple<Float, Int, Float> {
        // Saved before launch, since MainActivity reads prefs only in onCreate.
        AppSettings.save(app, prefs)
        val scenario = launch()
        // Bounds are in root pixels; the sample below is taken 30 px in from the button's left
        // edge at its vertical centre.
        val button = rule.onNodeWithText("去系统壁纸里启用").fetchSemanticsNode().boundsInRoot
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the title's current layout, whose style carries
        // the colour the title actually resolved to.
        rule.onNodeWithText(app.getString(R.string.app_name)).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        val root = scenario.activity().window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        // Closed at once, so the next call's launch is the only live composition.
        scenario.close()
        return Triple(
            Color(bmp.getPixel(root.width - 4, root.height - 4)).luminance(),
            bmp.getPixel(button.left.toInt() + 30, button.center.y.toInt()),
            layouts.single().layoutInput.style.color.luminance(),
        )
    }

    @Test
    fun savedDarkModeAndThemeChangeWhatStartDraws() {
        ConsentManager.agree(app)
        val light = drawnColors(AppPrefs(darkMode = AppPrefs.MODE_LIGHT, themeModeId = "green"))
        val dark = drawnColors(AppPrefs(darkMode = AppPrefs.MODE_DARK, themeModeId = "green"))
        val star = drawnColors(AppPrefs(darkMode = AppPrefs.MODE_LIGHT, themeModeId = "star"))
        // Light mode must draw a bright page (luminance above 0.8) with dark text (below 0.2), and
        // dark mode the reverse. The star theme only needs a button colour different from green.
        assertTrue("light page ${light.first}, text ${light.third}", light.first > 0.8f && light.third < 0.2f)
        assertTrue("dark page ${dark.first}, text ${dark.third}", dark.first < 0.2f && dark.third > 0.8f)
        assertTrue(light.second != star.second)
    }

    @Test
    fun afterConsentTheStartChecksForAnUpdateAndShowsItsDialog() {
        val server = UpdateServer.start(File("stubs/update-server/files"))
        System.setProperty("bizhichongyuan.update.base", server.baseUrl())
        try {
            ConsentManager.agree(app)
            launch()
            val shown = { rule.onAllNodesWithText("当前版本 v1.0.0 → 最新版本 v1.1.0").fetchSemanticsNodes().isNotEmpty() }
            // Up to 100 polls, each 100 ms of app time plus 50 ms of real sleep, so the fetch on
            // another thread can finish. The loop stops as soon as the version line appears.
            for (i in 0 until 100) if (shown()) break else { advance(100); Thread.sleep(50) }
            rule.onNodeWithText("新版本已就绪").assertExists()
            assertTrue(AppUpdateManager.hasUpdateBadge.value)
            tap("稍后一下")
            assertFalse(shown())
        } finally {
            server.stop()
            // The property is cleared so later tests do not point at a stopped server.
            System.clearProperty("bizhichongyuan.update.base")
        }
    }

    @Test
    fun switchedOffSfxPlaysNothingWhileHintsStillPlay() {
        launch()
        // Called after launch, so it replaces the prefs onCreate gave SoundCore.
        SoundCore.setPrefs(AppPrefs(sfxEnabled = false, bgmEnabled = false))
        // soundPool is private and read by reflection; its shadow records which resources were
        // played.
        val pool = shadowOf(SoundCore::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(SoundCore) as SoundPool)
        SoundCore.play(SoundCore.Sfx.TAP)
        SoundCore.play(SoundCore.Sfx.WIN)
        assertFalse(pool.wasResourcePlayed(R.raw.sfx_tap))
        assertTrue(pool.wasResourcePlayed(R.raw.sfx_win))
    }

    @Test
    fun bgmFollowsItsSwitchAndTheLifecycle() {
        // Every data source reports a 1000 ms duration and no preparation delay, so the player can
        // prepare under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(1_000, 0) }
        val player = { SoundCore::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(SoundCore) as MediaPlayer? }
        AppSettings.save(app, AppPrefs(bgmEnabled = true))
        val scenario = launch()
        assertTrue(player()!!.isPlaying)
        // Moving back to STARTED pauses the activity, so onPause stops the music; RESUMED runs
        // onResume, which starts it again.
        scenario.moveToState(Lifecycle.State.STARTED)
        assertFalse(player()!!.isPlaying)
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertTrue(player()!!.isPlaying)
        // setPrefs itself stops playback, and startBgm checks the switch, so a later onResume
        // cannot undo a saved off setting.
        SoundCore.setPrefs(AppPrefs(bgmEnabled = false))
        assertFalse(player()!!.isPlaying)
        SoundCore.startBgm()
        assertFalse(player()!!.isPlaying)
    }
}
