/*
 * Lays out the home page as one scrolling column. It holds title texts, the hero illustration,
 * buttons that open the system live wallpaper chooser or a direct preview of
 * WallpaperEngineService, a placeholder button that only toasts, a settings button with an update
 * badge, usage text, agreement and privacy links, and the home banner ad. Every outside launch
 * goes through startOrToast, so a missing handler ends in a toast instead of a crash. Navigation
 * to settings is only the onOpenSettings callback; the caller decides which screen shows.
 */
package cn.valviren.bizhichongyuan.ui.screen.home

import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cn.valviren.bizhichongyuan.R
import cn.valviren.bizhichongyuan.ads.AdBanner
import cn.valviren.bizhichongyuan.ads.GroMoreAdConfig.AdScene
import cn.valviren.bizhichongyuan.core.analytics.Analytics
import cn.valviren.bizhichongyuan.core.config.AppConfig
import cn.valviren.bizhichongyuan.core.update.AppUpdateManager
import cn.valviren.bizhichongyuan.core.wallpaper.WallpaperEngineService
import cn.valviren.bizhichongyuan.ui.components.FragmentHero

/**
 * 主页：标题、碎片插画、启用/预览壁纸、拼合占位、设置（带更新角标）、使用说明、协议链接与横幅广告。
 */
@Composable
fun HomeScreen(powerSave: Boolean, onOpenSettings: () -> Unit) {
    val context = LocalContext.current
    // One shared full-width modifier keeps all action buttons the same width.
    val buttonModifier = Modifier.fillMaxWidth()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        Text(stringResource(R.string.home_subtitle), style = MaterialTheme.typography.bodyMedium)
        // The hero's lift animation is switched off in power-save mode.
        FragmentHero(Modifier.fillMaxWidth().height(180.dp), lift = !powerSave)
        Button(
            onClick = { context.startOrToast(Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER)) },
            modifier = buttonModifier,
            content = HomeButtonLabels.enableInSystem,
        )
        // The extra names this app's WallpaperEngineService, so the system opens its preview
        // directly rather than the chooser list the first button shows.
        Button(
            onClick = {
                context.startOrToast(
                    Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER).putExtra(
                        WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        ComponentName(context, WallpaperEngineService::class.java),
                    )
                )
            },
            modifier = buttonModifier,
            content = HomeButtonLabels.preview,
        )
        // No screen is opened yet; the button only shows a short toast.
        OutlinedButton(
            onClick = { Toast.makeText(context, "拼合功能还在准备中，敬请期待", Toast.LENGTH_SHORT).show() },
            modifier = buttonModifier,
            content = HomeButtonLabels.openPuzzle,
        )
        // The badge follows AppUpdateManager.hasUpdateBadge; the update test shows it set once the
        // startup check finds a newer version.
        BadgedBox(badge = { if (AppUpdateManager.hasUpdateBadge.value) Badge() }) {
            // The click is logged first, then navigation is left to the caller through
            // onOpenSettings.
            OutlinedButton(
                onClick = {
                    Analytics.clickSetting()
                    onOpenSettings()
                },
                modifier = buttonModifier,
                content = HomeButtonLabels.settings,
            )
        }
        Column(modifier = buttonModifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(stringResource(R.string.home_howto_1), style = MaterialTheme.typography.bodySmall)
            Text(stringResource(R.string.home_howto_2), style = MaterialTheme.typography.bodySmall)
            Text(stringResource(R.string.home_howto_3), style = MaterialTheme.typography.bodySmall)
        }
        Row {
            // Each link logs its click, then opens the configured URL in whatever app handles
            // ACTION_VIEW.
            TextButton(onClick = {
                Analytics.userAgreementClick()
                context.startOrToast(Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.URL_AGREEMENT)))
            }) { Text(stringResource(R.string.home_link_agreement)) }
            TextButton(onClick = {
                Analytics.privacyClick()
                context.startOrToast(Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.URL_PRIVACY)))
            }) { Text(stringResource(R.string.home_link_privacy)) }
        }
        Text(stringResource(R.string.home_footer), style = MaterialTheme.typography.labelSmall)
        // The banner is always enabled here. Whether an ad appears depends on the ad manager's
        // consent and SDK state, as the banner test shows.
        AdBanner(AdScene.BANNER_HOME, enabled = true)
    }
}

/** 没有应用能处理时 startActivity 会抛出，与协议弹窗一样改为提示。 */
private fun Context.startOrToast(intent: Intent) {
    // runCatching catches whatever startActivity throws, such as ActivityNotFoundException when no
    // app handles the intent, and shows a short toast instead. A successful start shows nothing.
    runCatching { startActivity(intent) }
        .onFailure { Toast.makeText(this, "暂时打不开，请稍后重试", Toast.LENGTH_SHORT).show() }
}
