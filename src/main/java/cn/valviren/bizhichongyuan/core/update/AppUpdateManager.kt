/*
 * Drives the app's self-update: it asks VersionChecker for remote version info, grades it with
 * levelFor, and keeps the update badge both in a Compose MutableState and in one private
 * SharedPreferences file. A download streams the APK into a .tmp file and checks its MD5. Only
 * then is it renamed to the final name and its version code and hash recorded, which is what
 * isApkReady later compares against. onResume should run on each resume so the records are reset
 * after an upgrade. checkAndPrepare first clears any .tmp left by a killed download. installApk
 * hands the finished file to the system installer through a FileProvider URI.
 */
package cn.valviren.bizhichongyuan.core.update

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 应用更新业务总入口：后台静默探测、APK 预下载、更新弹窗展示控制、
 * 角标管理、删档逻辑与本地安装触发。
 *
 * 行为总览：
 *  1. 后台静默流程 [checkAndPrepare]：APK 下载失败一律静默，不打扰用户；
 *     已存在合法安装包时跳过下载。
 *  2. 弹窗触发 [shouldShowDialog]：由 [UpdateRules] 按更新级别、已忽略版本
 *     与上次提醒日期判定。
 *  3. 角标 [hasUpdateBadge]：MINOR / MAJOR 时为 true。
 *  4. 删档 [onResume]：比对版本名，发现升级则清空下载记录、角标、忽略标记。
 *  5. 安装 [installApk]：调起系统安装界面（需已获得安装未知来源应用的授权）。
 */
object AppUpdateManager {

    private const val TAG = "BzcyUpdate"

    /**
     * Every piece of update state below lives in this one private preferences file, so all methods
     * read and write the same keys.
     */
    private const val PREFS = "app_update_prefs"
    private const val APK_FILE_NAME = "bizhichongyuan_update.apk"
    private const val KEY_IGNORED_VERSION = "ignored_version_code"
    private const val KEY_LAST_KNOWN_VERSION = "last_known_version"
    private const val KEY_HAS_UPDATE_BADGE = "has_update_badge"
    private const val KEY_LAST_MAJOR_REMIND = "last_major_remind_date"
    /**
     * The downloaded version code and MD5 are written together only after a verified rename;
     * onResume removes both once the installed version name changes.
     */
    private const val KEY_DOWNLOADED_VERSION = "downloaded_version_code"
    private const val KEY_DOWNLOADED_MD5 = "downloaded_md5"
    /** 标记"APK 下载进行中"；用于进程被杀后清理不完整文件。 */
    private const val KEY_IS_APK_DOWNLOADING = "is_apk_downloading"

    /**
     * 外部可订阅的角标状态。
     * 初始化在 [onResume]，更新在 [checkAndPrepare] / [clearBadge]。
     */
    val hasUpdateBadge: MutableState<Boolean> = mutableStateOf(false)

    /**
     * Going through applicationContext gives the same preferences file whichever Context a caller
     * passes in.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ============================================================
    // 1. 后台静默检查入口
    // ============================================================

    /**
     * 后台更新检测。
     * 调用方需在 [onProgress] 上自行 post 到主线程。
     */
    suspend fun checkAndPrepare(
        context: Context,
        onProgress: (Int) -> Unit = {}
    ): VersionChecker.VersionInfo? {
        // Runs before the fetch, so a .tmp left by a process killed mid-download is removed before
        // any new download starts.
        cleanupInterruptedDownload(context)
        val localVersionCode = currentVersionCode(context)
        val localVersionName = currentVersionName(context)
        val info = VersionChecker.fetchUpdate(localVersionCode, localVersionName)
        // A null result clears only the in-memory badge and returns; the stored badge flag is not
        // written on this path.
        if (info == null) {
            hasUpdateBadge.value = false
            return null
        }

        val level = info.levelFor(localVersionName)
        // The badge is true only for MINOR and MAJOR; every other level sets it false, and the
        // value is then persisted so onResume can restore it.
        hasUpdateBadge.value = level == UpdateLevel.MINOR || level == UpdateLevel.MAJOR
        prefs(context).edit().putBoolean(KEY_HAS_UPDATE_BADGE, hasUpdateBadge.value).apply()
        Log.i(
            TAG,
            "checkAndPrepare local=$localVersionName remote=${info.versionName} " +
                "level=$level badge=${hasUpdateBadge.value}"
        )

        // Pre-download is skipped for MINOR. Other levels download only when isApkReady says no
        // verified file exists, and any thrown error is swallowed so the check stays silent.
        if (level != UpdateLevel.MINOR && !isApkReady(context, info)) {
            runCatching { downloadApk(context, info, onProgress) }
        }
        return info
    }

    /** 手动检查更新：忽略自动弹窗/角标节流，仍复用版本读取、APK 就绪判断和下载逻辑。 */
    suspend fun manualCheck(
        context: Context,
        onProgress: (Int) -> Unit = {}
    ): VersionChecker.VersionInfo? {
        // Unlike checkAndPrepare, this skips the interrupted-download cleanup and the badge
        // update, and it pre-downloads for every level, MINOR included.
        val localVersionCode = currentVersionCode(context)
        val localVersionName = currentVersionName(context)
        val info = VersionChecker.fetchUpdate(localVersionCode, localVersionName) ?: return null
        if (!isApkReady(context, info)) {
            runCatching { downloadApk(context, info, onProgress) }
        }
        return info
    }

    // ============================================================
    // 2. 弹窗展示控制
    // ============================================================

    fun shouldShowDialog(context: Context, info: VersionChecker.VersionInfo): Boolean {
        val p = prefs(context)
        val localVersionName = currentVersionName(context)
        val level = info.levelFor(localVersionName)
        // hasUpdate is always true here because info is non-null. An ignored code of 0 means
        // nothing was ignored, and a null remind date means a major reminder was never recorded.
        return UpdateRules.shouldShowDialog(
            level = level,
            hasUpdate = true,
            ignoredVersionCode = p.getInt(KEY_IGNORED_VERSION, 0),
            serverVersionCode = info.versionCode,
            lastMajorRemindDate = p.getString(KEY_LAST_MAJOR_REMIND, null),
            today = today()
        )
    }

    fun markMajorReminded(context: Context) {
        // Stores today's yyyy-MM-dd date, which shouldShowDialog passes on as lastMajorRemindDate.
        prefs(context).edit().putString(KEY_LAST_MAJOR_REMIND, today()).apply()
    }

    fun ignoreVersion(context: Context, versionCode: Int) {
        // Only one ignored version is kept, so each call overwrites the previous one.
        prefs(context).edit().putInt(KEY_IGNORED_VERSION, versionCode).apply()
    }

    // ============================================================
    // 3. 角标管理
    // ============================================================

    fun clearBadge(context: Context) {
        prefs(context).edit().putBoolean(KEY_HAS_UPDATE_BADGE, false).apply()
        hasUpdateBadge.value = false
    }

    // ============================================================
    // 4. 删档：版本名变化即视为升级完成
    // ============================================================

    /**
     *  - 发现版本名变化（即升级完成）→ 清空忽略标记、角标、已下载版本记录、MD5 缓存；
     *  - 同步角标 [hasUpdateBadge] 到当前 prefs 值。
     */
    fun onResume(context: Context) {
        val p = prefs(context)
        // A null value means the first run ever: the current name is simply recorded and nothing
        // else is reset.
        val cached = p.getString(KEY_LAST_KNOWN_VERSION, null)
        val current = currentVersionName(context)
        // For example, cached "1.2.0" and current "1.3.0" count as an upgrade, so the ignore mark,
        // download records and stored badge are all cleared.
        if (cached != null && cached != current) {
            p.edit()
                .putString(KEY_LAST_KNOWN_VERSION, current)
                .remove(KEY_IGNORED_VERSION)
                .remove(KEY_DOWNLOADED_VERSION)
                .remove(KEY_DOWNLOADED_MD5)
                .putBoolean(KEY_HAS_UPDATE_BADGE, false)
                .apply()
            hasUpdateBadge.value = false
        } else if (cached == null) {
            p.edit().putString(KEY_LAST_KNOWN_VERSION, current).apply()
        }
        // After either branch, the in-memory badge follows the stored flag, so it is false right
        // after an upgrade.
        hasUpdateBadge.value = p.getBoolean(KEY_HAS_UPDATE_BADGE, false)
        Log.i(
            TAG,
            "onResume lastKnown=$cached now=$current badge=${hasUpdateBadge.value}"
        )
    }

    // ============================================================
    // 5. APK 预下载
    // ============================================================

    fun isApkReady(context: Context, info: VersionChecker.VersionInfo): Boolean {
        // md5 为空一律视为"未下载"
        if (info.md5.isBlank()) return false
        val p = prefs(context)
        // Readiness needs the file on disk, a stored version code equal to info.versionCode, and a
        // stored MD5 equal to info.md5 ignoring case. The file is not re-hashed here.
        val file = apkFile(context) ?: return false
        if (!file.exists()) return false
        if (p.getInt(KEY_DOWNLOADED_VERSION, 0) != info.versionCode) return false
        val saved = p.getString(KEY_DOWNLOADED_MD5, "") ?: ""
        return saved.isNotBlank() && saved.equals(info.md5, ignoreCase = true)
    }

    suspend fun downloadApk(
        context: Context,
        info: VersionChecker.VersionInfo,
        onProgress: (Int) -> Unit = {}
    ): Boolean = withContext(Dispatchers.IO) {
        // Returns before the downloading flag is set, so a missing directory leaves no flag
        // behind.
        val dir = downloadDir(context) ?: return@withContext false
        val tmp = File(dir, "$APK_FILE_NAME.tmp")
        val out = File(dir, APK_FILE_NAME)
        val p = prefs(context)
        // 下载开始：标记"下载中"，进程若在中途被杀，下次检查会清理不完整文件
        p.edit().putBoolean(KEY_IS_APK_DOWNLOADING, true).apply()
        try {
            val url = info.downloadUrl
            if (url.isBlank()) return@withContext false
            // MD5 是判定已下载缓存的依据，缺失时拒绝预下载
            if (info.md5.isBlank()) {
                Log.w(TAG, "更新包 md5 缺失，拒绝预下载（服务端 version.json 需强制下发 md5）")
                return@withContext false
            }

            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                // Connect timeout is 15 s and read timeout is 30 s.
                connectTimeout = 15_000
                readTimeout = 30_000
                requestMethod = "GET"
                instanceFollowRedirects = true
            }
            try {
                // A non-2xx status returns false; the inner finally still disconnects.
                if (conn.responseCode !in 200..299) return@withContext false
                // 百分比取自响应头 Content-Length；缺失时 fallback 远端文件大小
                val total = conn.contentLengthLong.takeIf { it > 0 } ?: info.fileSize
                var downloaded = 0L
                conn.inputStream.use { input ->
                    tmp.outputStream().use { output ->
                        val buf = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            val n = input.read(buf)
                            if (n <= 0) break
                            output.write(buf, 0, n)
                            downloaded += n
                            if (total > 0) {
                                // Capped at 99 so that 100 appears only after verification and
                                // rename. For example, 5,000,000 of 10,000,000 bytes gives 50, and
                                // overrunning the total still gives 99.
                                val pct = ((downloaded * 100) / total).toInt().coerceIn(0, 99)
                                onProgress(pct)
                            }
                        }
                        output.flush()
                    }
                }
                // The temp file is hashed after writing; a case-insensitive mismatch with info.md5
                // deletes it and fails.
                val md5 = md5Of(tmp)
                if (info.md5.isNotBlank() && !md5.equals(info.md5, ignoreCase = true)) {
                    tmp.delete()
                    return@withContext false
                }
                // The old APK is deleted first because java.io.File.renameTo does not portably
                // replace an existing target.
                if (out.exists()) out.delete()
                if (!tmp.renameTo(out)) {
                    tmp.delete()
                    return@withContext false
                }
                // The computed lower-case hex hash is recorded, not the server string; isApkReady
                // compares the two ignoring case.
                p.edit()
                    .putInt(KEY_DOWNLOADED_VERSION, info.versionCode)
                    .putString(KEY_DOWNLOADED_MD5, md5)
                    .apply()
                // 下载完成强制推 100%
                onProgress(100)
                true
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            // Any exception, such as a network or IO error, deletes the partial .tmp and yields
            // false.
            tmp.delete()
            false
        } finally {
            p.edit().putBoolean(KEY_IS_APK_DOWNLOADING, false).apply()
        }
    }

    /**
     * 清理：若 [KEY_IS_APK_DOWNLOADING] 仍为 true，说明上次下载被中途打断，
     * 立即清掉 .tmp 与标记位。
     */
    fun cleanupInterruptedDownload(context: Context) {
        val p = prefs(context)
        if (p.getBoolean(KEY_IS_APK_DOWNLOADING, false)) {
            // Only the .tmp is removed; a completed APK at the final name is left alone.
            downloadDir(context)?.let { dir ->
                File(dir, "$APK_FILE_NAME.tmp").takeIf { it.exists() }?.delete()
            }
            p.edit().putBoolean(KEY_IS_APK_DOWNLOADING, false).apply()
        }
    }

    // ============================================================
    // 6. 安装触发
    // ============================================================

    fun canInstallPackages(context: Context): Boolean {
        return context.packageManager.canRequestPackageInstalls()
    }

    fun openInstallPermissionSetting(context: Context) {
        runCatching {
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}")
            )
            // NEW_TASK is needed because the context passed in may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    /**
     * Returns false if the file is missing, install permission is lacking, or launching throws. It
     * does not check the stored version or hash.
     */
    fun installApk(context: Context): Boolean {
        val file = apkFile(context) ?: return false
        if (!file.exists()) return false
        if (!canInstallPackages(context)) return false
        return runCatching {
            // The authority must match a provider declared as "<packageName>.fileprovider", or
            // getUriForFile throws and the method returns false.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The read grant lets the installer open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)
        }.isSuccess
    }

    // ============================================================
    // 工具
    // ============================================================

    fun currentVersionCode(context: Context): Int {
        // On P and later, the long version code is narrowed to Int; any failure falls back to a
        // fixed default.
        return runCatching {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                info.versionCode
            }
        }.getOrDefault(1_000_000)
    }

    /**
     * A null version name or a failed lookup both give "1.0.0".
     */
    fun currentVersionName(context: Context): String {
        return runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
                ?: "1.0.0"
        }.getOrDefault("1.0.0")
    }

    /**
     * Locale.US keeps the digits ASCII, so stored dates compare the same whatever the device
     * locale.
     */
    fun today(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /**
     * APK 存储目录：
     * - 优先 [Context.getExternalFilesDir] 下的 Download 目录；
     * - 缺失时回退到内部 [Context.getFilesDir]。
     */
    private fun downloadDir(context: Context): File? {
        // Falls back to internal files when external storage is unavailable, creates the directory
        // if needed, and returns null if it cannot.
        val baseDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: context.filesDir
        return baseDir?.takeIf { dir ->
            dir.exists() || dir.mkdirs()
        }
    }

    /**
     * Only builds the path; callers check exists() themselves.
     */
    private fun apkFile(context: Context): File? {
        val dir = downloadDir(context) ?: return null
        return File(dir, APK_FILE_NAME)
    }

    private fun md5Of(file: File): String {
        val md = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buf = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val n = input.read(buf)
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        // Each byte becomes two lower-case hex digits, so 0x0a gives "0a" and the full digest is
        // 32 characters.
        return md.digest().joinToString("") { b -> "%02x".format(b) }
    }
}
