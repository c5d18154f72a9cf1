/*
 * Checks the wallpaper service from two sides under Robolectric. The merged manifest must offer
 * exactly one service for the wallpaper intent, guarded by the bind-wallpaper permission and
 * pointing at the wallpaper XML. An engine made visible must log a double-tap only when two downs
 * come within 300 ms.
 */
package cn.valviren.bizhichongyuan.core.wallpaper

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.service.wallpaper.WallpaperService
import android.view.MotionEvent
import androidx.test.core.app.ApplicationProvider
import cn.valviren.bizhichongyuan.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WallpaperEngineServiceTest {

    @Test
    fun wallpaperIntentResolvesToTheServiceWithItsDescription() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val info = app.packageManager
            .queryIntentServices(Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA)
            .single().serviceInfo
        assertEquals(WallpaperEngineService::class.java.name, info.name)
        assertEquals(Manifest.permission.BIND_WALLPAPER, info.permission)
        assertEquals(R.xml.wallpaper, info.metaData.getInt(WallpaperService.SERVICE_META_DATA))
    }

    @Test
    fun visibleEngineTakesADoubleTapWithin300ms() {
        val engine = Robolectric.setupService(WallpaperEngineService::class.java).onCreateEngine()
        engine.onVisibilityChanged(true)
        val tap = { t: Long -> engine.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 20f, 0)) }
        tap(1_000)
        // Downs at 1000 and 1500 ms are 500 ms apart, too far for a double-tap; 1500 to 1700 is
        // 200 ms, which logs one with the down's coordinates.
        tap(1_500)
        assertTrue(ShadowLog.getLogsForTag("BZCY-Wallpaper").none { "double-tap" in it.msg })
        tap(1_700)
        assertTrue(ShadowLog.getLogsForTag("BZCY-Wallpaper").any { "double-tap at (10.0, 20.0)" in it.msg })
    }
}
