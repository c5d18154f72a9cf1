/*
 * Exercises AppUpdateManager against an UpdateServer that serves a folder of files, with the app
 * pointed at it through the bizhichongyuan.update.base system property. One test runs the full
 * check: checkAndPrepare must return the 1.1.0 info, report progress ending at 100, and set the
 * badge and keep it through onResume. It must also leave a ready package for which the dialog
 * should show. The other test stops the server first and expects null and a cleared badge.
 */
package cn.valviren.bizhichongyuan.core.update

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import cn.valviren.bizhichongyuan.stubs.UpdateServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * This is a field initializer, and JUnit builds a fresh instance per test, so each test starts
     * its own server and sets the property before its body runs.
     */
    private val server = UpdateServer.start(File("stubs/update-server/files")).also {
        System.setProperty("bizhichongyuan.update.base", it.baseUrl())
    }

    /** The badge writes are applied on the main looper; a write left pending keeps later Compose tests busy. */
    @After
    fun tearDown() {
        shadowOf(Looper.getMainLooper()).idle()
        server.stop()
        System.clearProperty("bizhichongyuan.update.base")
    }

    @Test
    fun checkAndPreparePredownloadsTheStandInsMajorUpdate() = runBlocking {
        AppUpdateManager.onResume(context)
        val progress = mutableListOf<Int>()
        val info = AppUpdateManager.checkAndPrepare(context) { progress += it }!!
        assertEquals(1_001_000, info.versionCode)
        assertEquals("${server.baseUrl()}/upload/update/bizhichongyuan-1.1.0.apk", info.downloadUrl)
        assertEquals(UpdateLevel.MAJOR, info.levelFor(AppUpdateManager.currentVersionName(context)))
        assertTrue(AppUpdateManager.hasUpdateBadge.value)
        AppUpdateManager.onResume(context)
        assertTrue(AppUpdateManager.hasUpdateBadge.value) // kept across a resume
        assertEquals(100, progress.last())
        assertTrue(AppUpdateManager.isApkReady(context, info))
        assertTrue(AppUpdateManager.shouldShowDialog(context, info))
    }

    @Test
    fun unreachableServerGivesNoUpdateAndNoBadge() = runBlocking {
        server.stop()
        // Raised first so the lines below prove that a failed check clears the badge, rather than
        // merely leaving it unset.
        AppUpdateManager.hasUpdateBadge.value = true
        assertNull(AppUpdateManager.checkAndPrepare(context))
        assertFalse(AppUpdateManager.hasUpdateBadge.value)
    }
}
