/*
 * Drives AppUpdateDialog through Compose under Robolectric against an UpdateServer. The server
 * serves either the files folder or a temporary copy whose version.json a test rewrites to force a
 * level or change the checksum. Tests fetch the version, render the dialog and click its buttons.
 * They then inspect started activities, toasts, downloaded files and
 * AppUpdateManager.shouldShowDialog. tearDown stops the server and clears the base property, so
 * nothing set by serve reaches the next test.
 */
package cn.valviren.bizhichongyuan.ui.update

import android.content.Intent
import android.os.Environment
import android.provider.Settings
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valviren.bizhichongyuan.core.update.AppUpdateManager
import cn.valviren.bizhichongyuan.core.update.VersionChecker
import cn.valviren.bizhichongyuan.stubs.UpdateServer
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AppUpdateDialogTest {
    // As in the app (main dispatcher), the dialog's code after a download resumes on the main thread;
    // the rule's default unconfined dispatcher would at times resume it on the IO thread (no Toast there).
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())
    /**
     * Holds the copied files, so an edited version.json never touches the shared folder.
     */
    @get:Rule val tmp = TemporaryFolder()
    private var server: UpdateServer? = null
    /**
     * These are getters, read only when used, because the activity exists only once the rule has
     * launched it; started records the activities the app was asked to open.
     */
    private val context get() = rule.activity
    private val started get() = shadowOf(rule.activity.application)

    @After
    fun tearDown() {
        server?.stop()
        System.clearProperty("bizhichongyuan.update.base")
    }

    /** Points the app at the stand-in, on its own folder or on a copy whose version.json [edit] changes. */
    private fun serve(edit: ((String) -> String)? = null) {
        var folder = File("stubs/update-server/files")
        if (edit != null) {
            folder.copyRecursively(tmp.root)
            File(tmp.root, "upload/update/version.json").run { writeText(edit(readText())) }
            folder = tmp.root
        }
        server = UpdateServer.start(folder)
        System.setProperty("bizhichongyuan.update.base", server!!.baseUrl())
    }

    /**
     * Blocks on the network call and asserts a non-null result, so a test fails here if the server
     * offers nothing newer than the app's own version.
     */
    private fun fetch() = runBlocking {
        VersionChecker.fetchUpdate(
            AppUpdateManager.currentVersionCode(context), AppUpdateManager.currentVersionName(context)
        )!!
    }

    /**
     * Waits up to 10 seconds for text that appears only after a coroutine resumes or state
     * changes.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun tapOutside() {
        // An ACTION_UP outside the window bounds is what the platform Dialog treats as a touch
        // outside, and negative coordinates lie outside; whether it then closes depends on the
        // dialog's own settings.
        ShadowDialog.getLatestDialog().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -50f, -50f, 0))
        rule.waitForIdle()
    }

    @Test
    fun updateDownloadsThenAsksForInstallPermissionThenInstalls() {
        serve()
        val info = fetch()
        rule.setContent { AppUpdateDialog(info, AppUpdateManager.currentVersionName(context)) {} }
        rule.onNodeWithText("发现新版本").assertExists()
        rule.onNodeWithText("当前版本 v1.0.0 → 最新版本 v1.1.0").assertExists()
        rule.onNodeWithText("新增三款流光主题", substring = true).assertExists()

        rule.onNodeWithText("立即更新").performClick()
        // The download runs off the test thread, so the test waits until the click has led to an
        // activity start instead of asserting at once.
        rule.waitUntil(10_000) { started.peekNextStartedActivity() != null }
        val page = started.nextStartedActivity
        // Without the install permission, the first click only opens the unknown-sources settings
        // page for this package and shows a toast.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, page.action)
        assertEquals("package:cn.valviren.bizhichongyuan", page.dataString)
        assertEquals("请先允许「安装未知来源应用」", ShadowToast.getTextOfLatestToast())

        // Granting the permission lets the second button install the file already downloaded, so
        // no second wait is needed.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        rule.onNodeWithText("立即安装").performClick()
        val install = started.nextStartedActivity
        // Installing uses a VIEW intent carrying a FileProvider content URI and the
        // package-archive MIME type.
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals(
            "content://cn.valviren.bizhichongyuan.fileprovider/download/bizhichongyuan_update.apk",
            install.dataString
        )
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun skipSilencesThatVersionAndLaterSilencesTheDay() {
        serve()
        val info = fetch()
        // A version one code higher, used to show that skipping silences only the skipped code.
        val next = info.copy(versionCode = info.versionCode + 1)
        var shown by mutableStateOf(true)
        rule.setContent { if (shown) AppUpdateDialog(info, "1.0.0") { shown = false } }
        assertTrue(AppUpdateManager.shouldShowDialog(context, info))
        // 跳过该版本 both closes the dialog and records the version, so info stops qualifying while
        // next still does.
        rule.onNodeWithText("跳过该版本").performClick()
        assertFalse(shown)
        assertFalse(AppUpdateManager.shouldShowDialog(context, info))
        assertTrue(AppUpdateManager.shouldShowDialog(context, next))

        // The dialog is brought back through state, regardless of shouldShowDialog; 稍后一下 then
        // silences the day, which hides next too even though it was never skipped.
        shown = true
        waitForText("稍后一下")
        rule.onNodeWithText("稍后一下").performClick()
        assertFalse(shown)
        assertFalse(AppUpdateManager.shouldShowDialog(context, next))
    }

    @Test
    fun criticalLevelCannotBeDismissed() {
        // The replace needs version.json to contain exactly "code": 0, so if that formatting
        // changes, nothing is inserted and the level check below fails.
        serve { it.replace("\"code\": 0,", "\"code\": 0, \"level\": \"critical\",") }
        val info = fetch()
        var current by mutableStateOf(info)
        var dismissed = 0
        rule.setContent { AppUpdateDialog(current, "1.0.0") { dismissed++ } }
        rule.onNodeWithText("安全更新").assertExists()
        rule.onNodeWithText("稍后一下").assertDoesNotExist()
        rule.onNodeWithText("跳过该版本").assertDoesNotExist()
        tapOutside()
        assertEquals(0, dismissed)
        // Skipping does not silence a critical version.
        AppUpdateManager.ignoreVersion(context, info.versionCode)
        assertTrue(AppUpdateManager.shouldShowDialog(context, info))

        // The same tap does dismiss the update at its version-based level (MAJOR).
        current = info.copy(levelWire = "")
        // Assigning current only schedules a recomposition, so the test waits for the new title
        // before tapping.
        waitForText("发现新版本")
        tapOutside()
        assertEquals(1, dismissed)
    }

    @Test
    fun wrongMd5FailsTheDownloadAndStoresNoPackage() {
        // The regex expects the md5 key and its value quoted, with one space after the colon, as
        // in the served file.
        serve { it.replace(Regex("\"md5\": \"\\w+\""), "\"md5\": \"00000000000000000000000000000000\"") }
        // checkAndPrepare predownloads, so isApkReady being false shows that the predownload
        // already refused to keep the file.
        val info = runBlocking { AppUpdateManager.checkAndPrepare(context) }!!
        assertFalse(AppUpdateManager.isApkReady(context, info))
        rule.setContent { AppUpdateDialog(info, "1.0.0") {} }
        rule.onNodeWithText("立即更新").performClick()
        waitForText("下载失败，请检查网络后重试")
        // The downloads folder must be empty: a failed check leaves no partial file behind, and no
        // install is started.
        assertEquals(emptyList<String>(), context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.list()!!.toList())
        assertNull(started.nextStartedActivity)
    }
}
