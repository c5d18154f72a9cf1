/*
 * Shows the prompt for a newer app version and runs the flow from download to install. The level
 * from info.levelFor picks the title and decides whether the dialog can be closed. Four remembered
 * values (apkReady, downloading, progress, failed) decide what the body and the confirm button
 * show. The confirm button either installs a ready package through startInstall or starts a
 * download whose progress and result update that state and then call startInstall. The dismiss
 * paths record a reminder or an ignored version through AppUpdateManager before calling onDismiss.
 */
package cn.valviren.bizhichongyuan.ui.update

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cn.valviren.bizhichongyuan.core.analytics.Analytics
import cn.valviren.bizhichongyuan.core.update.AppUpdateManager
import cn.valviren.bizhichongyuan.core.update.UpdateLevel
import cn.valviren.bizhichongyuan.core.update.VersionChecker
import kotlinx.coroutines.launch

/**
 * 统一更新弹窗：
 * - CRITICAL 级别不可关闭，也不显示「稍后」「跳过」按钮；
 * - MAJOR 级别点击遮罩关闭时 → markMajorReminded；
 * - 「稍后」→ markMajorReminded 后关闭；「跳过该版本」→ ignoreVersion 后关闭。
 *
 * 标题按级别区分；正文「当前版本 vA → 最新版本 vB」，下方 updateDesc。
 * 下载完成后按钮变「立即安装」直接拉系统安装器（安装权限引导也在这里）。
 * 下载中显示进度条 + 百分比。
 */
@Composable
fun AppUpdateDialog(info: VersionChecker.VersionInfo, localVersionName: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val level = info.levelFor(localVersionName)
    val critical = level == UpdateLevel.CRITICAL

    // This is read only on first composition because remember has no key, so a later info for
    // another version keeps the old value.
    var apkReady by remember { mutableStateOf(AppUpdateManager.isApkReady(context, info)) }
    var downloading by remember { mutableStateOf(false) }
    var progress by remember { mutableIntStateOf(0) }
    var failed by remember { mutableStateOf(false) }

    // The order matters: a ready package wins over the level, so a CRITICAL update that is already
    // downloaded is titled 新版本已就绪 rather than 安全更新.
    val title = when {
        apkReady -> "新版本已就绪"
        critical -> "安全更新"
        level == UpdateLevel.MAJOR -> "发现新版本"
        else -> "有新版本可用"
    }

    // For CRITICAL, onDismissRequest returns without calling onDismiss and the dismiss buttons are
    // hidden, so this code gives no way to close a critical dialog.
    AlertDialog(
        onDismissRequest = {
            if (critical) return@AlertDialog
            // 点击遮罩关闭 = 仅本次不弹；重大版本记入「已提醒」
            if (level == UpdateLevel.MAJOR) AppUpdateManager.markMajorReminded(context)
            onDismiss()
        },
        title = { Text(title) },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    "当前版本 v${localVersionName} → 最新版本 v${info.versionName}",
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (info.updateDesc.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        info.updateDesc,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Spacer(Modifier.height(10.dp))
                // downloading is checked first, so the bar replaces the ready text while a
                // download runs; with neither flag set nothing is shown here.
                when {
                    downloading -> {
                        Text(
                            "更新包下载中 $progress%",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.primary,
                        )
                        Spacer(Modifier.height(6.dp))
                        // progress is treated as a percentage: a callback value of 45 fills the
                        // bar to 0.45.
                        LinearProgressIndicator(
                            progress = { progress / 100f },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    apkReady -> {
                        Text(
                            "更新包已下载完成，点击安装即可",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
                // The error stays visible until the next tap on 立即更新 clears it.
                if (failed) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "下载失败，请检查网络后重试",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                if (critical) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "本版本包含重要修复，需更新后才能继续使用。",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !downloading,
                onClick = {
                    Analytics.updateClickUpdate(level.wire, info.versionName)
                    if (apkReady) {
                        startInstall(context)
                    } else {
                        // All three values are reset before launching, so a retry hides the old
                        // error and starts the bar at 0. Setting downloading also disables this
                        // button, which keeps a second download from starting.
                        downloading = true
                        failed = false
                        progress = 0
                        // The scope comes from rememberCoroutineScope, so the download is
                        // cancelled if the dialog leaves composition.
                        scope.launch {
                            val ok = AppUpdateManager.downloadApk(context, info) { progress = it }
                            downloading = false
                            Analytics.updateDownloadResult(ok, if (ok) "" else "download_failed")
                            if (ok) {
                                apkReady = true
                                // After a successful download, installation starts without another
                                // tap. If permission is missing, the user must tap 立即安装 again
                                // after granting it, which works because apkReady is now true.
                                startInstall(context)
                            } else {
                                failed = true
                            }
                        }
                    }
                },
            ) { Text(if (apkReady) "立即安装" else "立即更新") }
        },
        dismissButton = {
            if (!critical) {
                // A tap outside records a reminder only for MAJOR, but 稍后一下 calls
                // markMajorReminded for every non-critical level.
                Row {
                    // 稍后一下：本次不弹，并记入「已提醒」
                    TextButton(
                        onClick = {
                            AppUpdateManager.markMajorReminded(context)
                            onDismiss()
                        },
                    ) { Text("稍后一下") }
                    Spacer(Modifier.padding(horizontal = 2.dp))
                    // Skipping stores the versionCode, not the versionName, through ignoreVersion.
                    OutlinedButton(
                        onClick = {
                            AppUpdateManager.ignoreVersion(context, info.versionCode)
                            Analytics.updateIgnore(level.wire, info.versionCode)
                            onDismiss()
                        },
                    ) { Text("跳过该版本") }
                }
            }
        },
    )
}

/**
 * 触发系统安装器。
 * - 有「安装未知来源应用」授权：直接拉起系统安装器，启动失败时提示；
 * - 没授权：提示 + 跳去系统授权设置页（回来后再点一次「立即安装」）。
 */
private fun startInstall(context: Context) {
    // Permission is checked before every install attempt. Without it, the function opens the
    // settings page and returns, and the next tap retries.
    if (!AppUpdateManager.canInstallPackages(context)) {
        Toast.makeText(context, "请先允许「安装未知来源应用」", Toast.LENGTH_LONG).show()
        AppUpdateManager.openInstallPermissionSetting(context)
        return
    }
    // installApk reports a failed start as false, which only shows a toast; apkReady stays true,
    // so tapping again retries the install.
    if (!AppUpdateManager.installApk(context)) {
        Toast.makeText(context, "安装包启动失败，请稍后重试", Toast.LENGTH_SHORT).show()
    }
}
