/*
 * Starts the app: onCreate hands analytics, sound and the saved AppPrefs to their singletons, then
 * composes AppRoot. AppRoot applies the theme, font scale and frame rate from those prefs and
 * picks one of three screens: the consent dialog, settings or home. Consent is read from
 * ConsentManager both here and in the composition. Only after consent does the composition start
 * the update check and onResume forward to AppUpdateManager. The other lifecycle callbacks keep
 * AdManager and SoundCore in step with this activity, so background music follows the foreground
 * state.
 */
package cn.valviren.bizhichongyuan

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import cn.valviren.bizhichongyuan.ads.AdManager
import cn.valviren.bizhichongyuan.core.analytics.Analytics
import cn.valviren.bizhichongyuan.core.anim.FrameMath
import cn.valviren.bizhichongyuan.core.anim.rememberFrameTickState
import cn.valviren.bizhichongyuan.core.audio.SoundCore
import cn.valviren.bizhichongyuan.core.consent.ConsentManager
import cn.valviren.bizhichongyuan.core.prefs.AppPrefs
import cn.valviren.bizhichongyuan.core.prefs.AppSettings
import cn.valviren.bizhichongyuan.core.update.AppUpdateManager
import cn.valviren.bizhichongyuan.core.update.VersionChecker
import cn.valviren.bizhichongyuan.ui.screen.home.HomeScreen
import cn.valviren.bizhichongyuan.ui.screen.home.ProtocolConsentDialog
import cn.valviren.bizhichongyuan.ui.screen.settings.SettingsScreen
import cn.valviren.bizhichongyuan.ui.shell.FlowThemes
import cn.valviren.bizhichongyuan.ui.shell.flowGradient
import cn.valviren.bizhichongyuan.ui.theme.AppThemeMode
import cn.valviren.bizhichongyuan.ui.theme.BiZhiChongYuanTheme
import cn.valviren.bizhichongyuan.ui.update.AppUpdateDialog

/**
 * 启动入口：注入埋点、音效与偏好；已同意协议时初始化广告，未同意时先弹协议弹窗。
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Analytics.attach(this)
        Analytics.appStart(BuildConfig.VERSION_NAME)
        SoundCore.attach(this)
        // Prefs are loaded once per onCreate and passed down as a plain value. SoundCore gets them
        // before the first onResume calls startBgm, so music respects the saved switch from the
        // first resume.
        val prefs = AppSettings.load(this)
        SoundCore.setPrefs(prefs)
        // Ads are initialised here only for a user who already agreed. On a first start this call
        // is skipped, and the ads test shows the manager refusing loads until consent is given.
        if (ConsentManager.hasAgreed(this)) AdManager.init(this, true)
        setContent { AppRoot(prefs) }
    }

    @Composable
    private fun AppRoot(prefs: AppPrefs) {
        // MODE_LIGHT forces light and MODE_DARK forces dark; any other stored value follows the
        // system setting.
        val dark = when (prefs.darkMode) {
            AppPrefs.MODE_LIGHT -> false
            AppPrefs.MODE_DARK -> true
            else -> isSystemInDarkTheme()
        }
        BiZhiChongYuanTheme(darkTheme = dark, mode = AppThemeMode.of(prefs.themeModeId)) {
            val density = LocalDensity.current
            // Only the font scale changes: the system value is multiplied by the saved one, so a
            // system scale of 1.1 and prefs.fontScale 1.2 give 1.32, and dp sizes stay as they
            // were.
            CompositionLocalProvider(
                LocalContentColor provides MaterialTheme.colorScheme.onBackground,
                LocalDensity provides Density(density.density, density.fontScale * prefs.fontScale),
            ) {
                // Power-save lowers the frame rate that drives the animated background gradient.
                val fps = if (prefs.powerSave) FrameMath.FPS_POWER_SAVE else FrameMath.FPS_NORMAL
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.background)
                        .flowGradient(FlowThemes.of(prefs.selectedThemeId, dark), rememberFrameTickState(fps)),
                ) {
                    // agreed uses plain remember, so a recreated activity reads the stored consent
                    // again. inSettings uses rememberSaveable and survives recreation: rotating
                    // while on settings stays on settings.
                    var agreed by remember { mutableStateOf(ConsentManager.hasAgreed(this@MainActivity)) }
                    var inSettings by rememberSaveable { mutableStateOf(false) }
                    when {
                        // Consent is checked first, so neither home nor settings is composed until
                        // the user agrees. Exit finishes the activity without storing consent.
                        !agreed -> ProtocolConsentDialog(
                            onAgree = {
                                ConsentManager.agree(this@MainActivity)
                                agreed = true
                            },
                            onExit = { finish() },
                        )
                        inSettings -> {
                            // BackHandler is registered only while settings show, so system back
                            // there returns home, while on home back reaches the default handling.
                            BackHandler { inSettings = false }
                            SettingsScreen(onBack = { inSettings = false })
                        }
                        else -> HomeScreen(powerSave = prefs.powerSave, onOpenSettings = { inSettings = true })
                    }
                    // UpdateCheck stays composed while the user moves between home and settings,
                    // so its check is not restarted by that navigation.
                    if (agreed) UpdateCheck()
                }
            }
        }
    }

    /** 每次启动检查一次更新；需要提示时弹出更新弹窗，关闭即隐藏。 */
    @Composable
    private fun UpdateCheck() {
        var info by remember { mutableStateOf<VersionChecker.VersionInfo?>(null) }
        // With the Unit key the check starts when UpdateCheck enters composition and is not
        // restarted by recomposition. A found version becomes info only if shouldShowDialog
        // accepts it; otherwise info stays null and no dialog shows.
        LaunchedEffect(Unit) {
            val found = AppUpdateManager.checkAndPrepare(this@MainActivity)
            if (found != null && AppUpdateManager.shouldShowDialog(this@MainActivity, found)) info = found
        }
        info?.let {
            // Dismissing sets info to null, which removes the dialog. info is not saveable, so a
            // recreated activity runs the check again.
            AppUpdateDialog(it, AppUpdateManager.currentVersionName(this@MainActivity)) { info = null }
        }
    }

    override fun onResume() {
        super.onResume()
        // AdManager is told which activity is in front; the ads test shows interstitials refused
        // while no activity is registered.
        AdManager.onActivityResumed(this)
        SoundCore.startBgm()
        // Update resume handling is gated on consent, like the startup check.
        if (ConsentManager.hasAgreed(this)) AppUpdateManager.onResume(this)
    }

    override fun onPause() {
        // Paired with startBgm in onResume, so music plays only while the activity is in the
        // foreground, as the BGM test checks.
        SoundCore.pauseBgm()
        super.onPause()
    }

    override fun onDestroy() {
        AdManager.onActivityDestroyed(this)
        // Sound is released only when the activity is really finishing. A destroy for recreation
        // keeps SoundCore for the new instance, which attaches again in its own onCreate.
        if (isFinishing) SoundCore.release()
        super.onDestroy()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Every memory level goes straight to AdManager, which the ads test shows clearing or
        // pausing its caches depending on the level.
        AdManager.onTrimMemory(level)
    }
}
