/*
 * Exercises YLHAdManager, a singleton object, through several paths: consent-gated init, reward
 * shows guarded so a token is granted once, banner and feed loads per scene, and per-scene reward
 * preloads. The object keeps state from test to test, so each test first trims memory and resets
 * two private fields by reflection. Outcomes are read from callbacks, the main looper (idled by
 * hand), the latest toast, and tracking lines logged under the BZCY_AD_TRACK tag.
 */
package cn.valviren.bizhichongyuan.ads

import android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE
import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE
import android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import cn.valviren.bizhichongyuan.ads.GroMoreAdConfig.AdScene
import com.qq.e.ads.banner2.UnifiedBannerView
import com.qq.e.ads.rewardvideo.RewardVideoADListener
import com.qq.e.comm.util.AdError
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** YLHAdManager over the GDT stand-in, reached directly (AdManager's provider is GROMORE). */
@RunWith(RobolectricTestRunner::class)
class YLHAdManagerTest {
    private val ylh = YLHAdManager
    private val s = AdScene.REWARD_CONTINUE
    private fun idle() = shadowOf(getMainLooper()).idle()
    private fun tracked() = ShadowLog.getLogsForTag("BZCY_AD_TRACK").map { it.msg }
    /**
     * Kotlin object properties are backing static fields on the class, so get(null) reads them
     * without an instance.
     */
    private fun field(n: String) = YLHAdManager::class.java.getDeclaredField(n).apply { isAccessible = true }.get(null)
    private lateinit var act: ComponentActivity

    @Before fun reset() {
        act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The engine is a singleton: drop its caches, flags and one-time init left by other tests.
        ylh.onTrimMemory(TRIM_MEMORY_COMPLETE); ylh.onTrimMemory(TRIM_MEMORY_RUNNING_MODERATE)
        (field("initOnce") as AtomicBoolean).set(false)
        // A property delegated to a Compose state is stored in a field with the $delegate suffix,
        // and setting its value clears the ready flag.
        @Suppress("UNCHECKED_CAST") (field("_sdkReady\$delegate") as MutableState<Boolean>).value = false
    }

    @Test fun initAfterConsentRewardOnceBannerFeedAndNoInterstitial() {
        // While the SDK is not ready, a reward show only calls its close callback and shows a
        // loading toast, and a banner load returns null.
        ylh.init(act, false); ylh.onActivityResumed(act)
        // banner starts non-null, so the later null check proves the callback really delivered
        // null.
        var closed = 0; var banner: View? = View(act)
        ylh.showReward(act, s, { throw AssertionError("granted") }, { closed++ })
        ylh.loadBanner(act, AdScene.REWARD_RANK, 320) { banner = it }
        idle()
        assertEquals(1, closed); assertNull(banner); assertFalse(ylh.sdkReady)
        assertEquals("广告加载中，请稍后", ShadowToast.getTextOfLatestToast())

        // Calling init again with true makes the SDK ready once the looper runs, and it warms up
        // the two reward scenes one after the other.
        ylh.init(act, true); idle()
        assertTrue(ylh.sdkReady)
        // the second warm-up waits in the queue until the first load is done
        assertEquals(listOf("REWARD_CONTINUE", "REWARD_HINT"),
            tracked().filter { "preload=true" in it }.map { it.substringAfter("slot=").substringBefore(" ") })

        val ev = mutableListOf<String>()
        ylh.showReward(act, s, { ev += "g1" }, { ev += "c1" }); idle()
        ylh.showReward(act, s, { ev += "g2" }, { ev += "c2" }); idle() // inside the guard's window
        assertEquals(listOf("g1", "c1", "g2", "c2"), ev)
        // Both shows grant to their callers, yet only one grant is tracked and the guard's
        // preferences hold a single token.
        assertEquals(1, tracked().count { it.startsWith("ad_reward_granted slot=REWARD_CONTINUE") })
        assertEquals(1, act.getSharedPreferences("ad_reward_guard", 0).getStringSet("granted_tokens", null)!!.size)

        // BANNER_HOME and FEED_RANK have no YLH pos id (null by config); only the reward scenes carry one
        ylh.loadBanner(act, AdScene.BANNER_HOME, 320) { banner = it }; assertNull(banner)
        ylh.loadBanner(act, AdScene.REWARD_RANK, 320) { banner = it }; idle()
        assertTrue(banner is UnifiedBannerView)
        var feed: AdFeedView? = AdFeedView(View(act)) {}
        ylh.loadFeedView(act, AdScene.FEED_RANK) { feed = it }; assertNull(feed)
        ylh.loadFeedView(act, AdScene.REWARD_RANK) { feed = it }; idle()
        val view = feed!!.view
        // Releasing the feed detaches its view from the parent it was added to.
        FrameLayout(act).addView(view); feed!!.release()
        assertNull(view.parent)

        // No interstitial is offered: the call returns false and still runs the close callback,
        // which raises closed from 1 to 2.
        assertFalse(ylh.showInterstitialIfReady(AdScene.INTERSTITIAL_END) { closed++ })
        assertEquals(2, closed)
    }

    /**
     * Shows that a failed load for one scene does not cancel another scene's show, and that the
     * failure frees that scene's loading flag so a later preload can succeed.
     */
    @Test fun eachSceneKeepsItsPreloadAndAnotherScenesFailureSparesTheShow() {
        val ev = mutableListOf<String>()
        ylh.onActivityResumed(act); ylh.init(act, true); idle() // both reward scenes preloaded
        ylh.onActivityDestroyed(act) // no activity: no preload refills the cache
        ylh.showReward(act, s, { ev += "g1" }, { ev += "c1" }); idle()
        ylh.onTrimMemory(TRIM_MEMORY_UI_HIDDEN); ylh.onActivityResumed(act) // back from the background
        ylh.preloadReward(AdScene.REWARD_RANK) // another scene loads
        ylh.showReward(act, AdScene.REWARD_HINT, { ev += "g2" }, { ev += "c2" }) // plays REWARD_HINT's own preload
        (field("rewardListener") as RewardVideoADListener).onError(AdError(5004, "no fill")) // the REWARD_RANK load fails
        // The onError call above fires on the manager's single rewardListener field before the
        // looper runs, so it plays the part of the pending REWARD_RANK load failing.
        idle()
        assertEquals(listOf("g1", "c1", "g2", "c2"), ev)
        ylh.preloadReward(AdScene.REWARD_RANK); idle() // its flag was released
        assertTrue(tracked().any { it.startsWith("ad_load_success slot=REWARD_RANK") })
    }
}
