/*
 * Runs the mock ad engine's reward, interstitial, banner and feed requests on a Robolectric main
 * looper and checks both their callback order and the delay of each callback. It then checks the
 * banner view's tag, label and size. Every callback appends "name@elapsed-ms" to one list, so a
 * single assertion covers order and timing together. Idling the looper for three seconds runs
 * everything the engine posted.
 */
package cn.valviren.bizhichongyuan.ads

import android.os.Looper.getMainLooper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import cn.valviren.bizhichongyuan.ads.GroMoreAdConfig.AdScene
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MockAdEngineTest {
    @Test fun sequencesRunInOrderAtTheirTimes() {
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val t0 = SystemClock.uptimeMillis()
        val ev = mutableListOf<String>()
        // Elapsed time is read from the uptime clock that Robolectric's paused main looper moves
        // forward while idling, so the recorded offsets are exact.
        fun at(name: String) { ev += "$name@${SystemClock.uptimeMillis() - t0}" }
        var banner: View? = null
        MockAdEngine.showReward(AdScene.REWARD_HINT, { at("show") }, { at("click") }, { at("reward") }, { at("close=$it") })
        MockAdEngine.showInterstitial({ at("iShow") }, { at("iClose") })
        MockAdEngine.loadBanner(act, 320) { at("banner"); banner = it }
        MockAdEngine.loadFeed(act, 3) { at("feed${it.size}") }
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3))
        // show and iShow both land at 1200 ms, so this list also fixes their relative order, which
        // follows the order the two calls were made.
        assertEquals(listOf("feed0@300", "banner@500", "show@1200", "iShow@1200", "click@1800", "iClose@2000",
            "reward@2400", "close=true@2800"), ev)
        val label = (banner as ViewGroup).getChildAt(0) as TextView
        // Width is 320 dp times density. Height is 16% of that width but at least 60 px: at
        // density 1, 320 px gives 51, so the floor of 60 applies.
        val px = (320 * act.resources.displayMetrics.density).toInt()
        assertEquals(listOf("mock_banner", "Mock Banner（广告位联调占位）", px, maxOf(60, (px * 0.16f).toInt())),
            listOf(banner!!.tag, label.text, label.layoutParams.width, label.layoutParams.height))
    }
}
