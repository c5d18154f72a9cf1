/*
 * Drives AdManager, which delegates to GroMoreAdManager, on a plain ComponentActivity. It checks
 * consent gating, reward grants and repeat guards, the close watchdog, per-slot reward caching,
 * interstitials under memory pressure, and the AdBanner, AdFeedCard, RewardAdButton and
 * InterstitialAdEffect composables. The engine is a process-wide singleton, so reset() rewinds it
 * through trim levels and reflection before every test, and override() can swap in another
 * AdEngine. Outcomes are read from the BZCY_AD and BZCY_AD_TRACK log tags, from toasts and from
 * TextViews whose text starts with the ad prefix.
 */
package cn.valviren.bizhichongyuan.ads

import android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE
import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE
import android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valviren.bizhichongyuan.ads.GroMoreAdConfig.AdScene
import cn.valviren.bizhichongyuan.core.consent.ConsentManager
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** AdManager → GroMoreAdManager over the CSJ stand-in, and the ad composables. */
@RunWith(RobolectricTestRunner::class)
class GroMoreAdsTest {
    /**
     * The rule launches a bare ComponentActivity that hosts both the setContent calls and the ad
     * shows.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var act: ComponentActivity // rule.activity idles the main looper on every read
    private val s = AdScene.REWARD_CONTINUE
    private val end = AdScene.INTERSTITIAL_END

    @Before fun reset() {
        act = rule.activity
        // The engine is a singleton: drop its caches, flags and one-time init left by other tests.
        AdManager.onTrimMemory(TRIM_MEMORY_COMPLETE); AdManager.onTrimMemory(TRIM_MEMORY_RUNNING_MODERATE)
        AdManager.init(act, false)
        // initOnce and the MutableState behind _sdkReady are private statics. Clearing them makes
        // the next consent run the full init again, with sdkReady starting false.
        fun field(n: String) = GroMoreAdManager::class.java.getDeclaredField(n).apply { isAccessible = true }.get(null)
        (field("initOnce") as AtomicBoolean).set(false)
        @Suppress("UNCHECKED_CAST") (field("_sdkReady\$delegate") as MutableState<Boolean>).value = false
        // Registers act as the current activity, as MainActivity.onResume would.
        AdManager.onActivityResumed(act)
        // Removes any engine override a previous test left behind.
        override(null)
    }

    private fun override(engine: AdEngine?) =
        AdManager::class.java.getDeclaredField("engineOverride").apply { isAccessible = true }.set(null, engine)

    /**
     * idle(0) runs only tasks already due. Larger values move the looper clock forward and fire
     * delayed tasks such as retries and the watchdog.
     */
    private fun idle(ms: Long = 0) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun consent() { ConsentManager.agree(act); idle() }
    private fun tracked() = ShadowLog.getLogsForTag("BZCY_AD_TRACK").map { it.msg }
    /**
     * Ad views are recognised only by their text prefix.
     */
    private fun adViews(v: View = act.window.decorView): List<TextView> = when (v) {
        is TextView -> listOf(v).filter { it.text.startsWith("广告") }
        is ViewGroup -> (0 until v.childCount).flatMap { adViews(v.getChildAt(it)) }
        else -> emptyList()
    }
    private fun adTexts() = adViews().map { it.text.toString() }

    @Test fun privacyGatesEverythingUntilConsentThenPreloads() {
        // banner and feed start non-null, so the assertNull below proves the callbacks were called
        // with null rather than never called.
        var closed = 0; var banner: View? = View(act); var feed: AdFeedView? = AdFeedView(View(act)) {}
        AdManager.showReward(act, s, { throw AssertionError("granted") }, { closed++ })
        AdManager.loadBanner(act, AdScene.BANNER_HOME, 320) { banner = it }
        AdManager.loadFeedView(act, AdScene.FEED_RANK) { feed = it }
        // Thirty seconds of looper time give any retry or timeout its chance before checking that
        // nothing loaded without consent.
        idle(30_000)
        assertEquals("广告加载中，请稍后", ShadowToast.getTextOfLatestToast())
        assertEquals(1, closed); assertNull(banner); assertNull(feed); assertFalse(AdManager.sdkReady)
        assertFalse(ShadowLog.getLogsForTag("BZCY_AD").any { it.msg.startsWith("初始化穿山甲") })

        // Consent alone, with no further init call, starts the SDK, and the first readiness poll
        // already succeeds.
        consent()
        assertTrue(AdManager.sdkReady)
        assertTrue("配置就绪轮询 #1: isSdkReady=true" in ShadowLog.getLogsForTag("BZCY_AD").map { it.msg })
        assertEquals(listOf("INTERSTITIAL_END", "INTERSTITIAL_EXIT", "REWARD_CONTINUE", "REWARD_HINT"),
            tracked().filter { "preload=true" in it }.map { it.substringAfter("slot=").substringBefore(" ") })
        assertTrue(GroMoreAdManager.isRewardReady(s))
    }

    @Test fun rewardGrantsOncePerShowAndGuardsRepeats() {
        consent()
        val ev = mutableListOf<String>()
        AdManager.showReward(act, s, { ev += "granted" }, { ev += "closed" })
        // This second show arrives while the first is in progress. It is closed at once without a
        // grant, which is why "busy" precedes the first show's events.
        AdManager.showReward(act, s, { ev += "granted?" }, { ev += "busy" })
        idle()
        assertEquals(listOf("busy", "granted", "closed"), ev)
        // the preloaded ad played: no load of its own
        assertFalse(tracked().any { it.startsWith("ad_load_success slot=REWARD_CONTINUE mock") })
        // Each grant is recorded as a token in the ad_reward_guard SharedPreferences.
        val prefs = act.getSharedPreferences("ad_reward_guard", 0)
        assertEquals(1, prefs.getStringSet("granted_tokens", null)!!.size)
        // within the guard's window: the caller still gets onGranted, nothing is recorded again
        AdManager.showReward(act, s, { ev += "granted2" }, { ev += "closed2" }); idle()
        assertEquals(listOf("granted2", "closed2"), ev.drop(3))
        assertEquals(1, tracked().count { it.startsWith("ad_reward_granted slot=REWARD_CONTINUE") })
        assertEquals(1, prefs.getStringSet("granted_tokens", null)!!.size)
    }

    @Test fun watchdogEndsShowsThatNeverClose() {
        consent()
        // The Handler the SDK posts its callbacks through is reached by reflection, so its pending
        // messages can be dropped.
        val sdk = Class.forName("com.bytedance.sdk.openadsdk.StandInAds").getDeclaredField("MAIN")
            .apply { isAccessible = true }.get(null) as Handler
        val ev = mutableListOf<String>()
        AdManager.showReward(act, s, { ev += "g1" }, { ev += "c1" })
        sdk.removeCallbacksAndMessages(null) // the SDK never reports back
        // The watchdog fires at 180 s: nothing has happened after 179 s, and the close arrives one
        // second later without a grant.
        idle(179_000); assertEquals(emptyList<String>(), ev)
        idle(1_000); assertEquals(listOf("c1"), ev)
        assertEquals("广告未完整播放，本次未发放奖励", ShadowToast.getTextOfLatestToast())
        // On timeout the manager brings the activity back with REORDER_TO_FRONT and SINGLE_TOP.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            shadowOf(act).nextStartedActivity.flags)
        idle()
        AdManager.showReward(act, s, { ev += "g2" }, { ev += "c2" })
        // Two main-looper tasks let the show start and its reward arrive. After a grant, the
        // forced close comes within 20 s instead of 180.
        repeat(2) { shadowOf(getMainLooper()).runOneTask() } // shown, reward arrived; no close follows
        sdk.removeCallbacksAndMessages(null)
        idle(20_000); assertEquals(listOf("c1", "g2", "c2"), ev)
    }

    @Test fun rewardCacheKeepsEachSlotAndNeverThePlayedAd() {
        consent()
        val ev = mutableListOf<String>()
        AdManager.onActivityDestroyed(act) // no activity: no preload refills the cache
        AdManager.showReward(act, AdScene.REWARD_HINT, { ev += "g1" }, { ev += "c1" }); idle()
        assertTrue(GroMoreAdManager.isRewardReady(s)) // REWARD_CONTINUE's own preload is still there
        // The trim pair empties every cache, so the next REWARD_CONTINUE show has no preload to
        // use.
        AdManager.onTrimMemory(TRIM_MEMORY_COMPLETE); AdManager.onTrimMemory(TRIM_MEMORY_RUNNING_MODERATE)
        AdManager.showReward(act, s, { ev += "g2" }, { ev += "c2" }); idle() // loaded on demand
        AdManager.showReward(act, s, { ev += "g3" }, { ev += "c3" }); idle()
        assertEquals(listOf("g1", "c1", "g2", "c2", "g3", "c3"), ev)
    }

    @Test fun interstitialAndMemoryPressure() {
        var closed = 0
        assertFalse(AdManager.showInterstitialIfReady(end) { closed++ })
        consent()
        AdManager.onTrimMemory(TRIM_MEMORY_UI_HIDDEN) // sent to the background once: nothing is paused
        assertTrue(AdManager.showInterstitialIfReady(end) { closed++ })
        assertFalse(AdManager.showInterstitialIfReady(AdScene.INTERSTITIAL_EXIT) { closed++ }); idle() // one at a time
        assertTrue(AdManager.showInterstitialIfReady(end) { closed++ }); idle() // preloaded again on close
        // Every call runs its callback once, whether or not an ad shows: the calls at 867, 870,
        // 871 and 872 give 4, then the calls at 875, 878 and 889 bring it to 7, and 891 brings it
        // to 8.
        assertEquals(4, closed)
        AdManager.onActivityDestroyed(act)
        assertFalse(AdManager.showInterstitialIfReady(end) { closed++ }) // no activity to show on
        AdManager.onActivityResumed(act)
        AdManager.onTrimMemory(TRIM_MEMORY_RUNNING_LOW)
        // After RUNNING_LOW, EXIT is refused.
        assertFalse(AdManager.showInterstitialIfReady(AdScene.INTERSTITIAL_EXIT) { closed++ })
        AdManager.onTrimMemory(TRIM_MEMORY_RUNNING_MODERATE)
        assertTrue(GroMoreAdManager.isRewardReady(s)) // RUNNING_LOW kept the cache
        AdManager.onTrimMemory(TRIM_MEMORY_COMPLETE)
        AdManager.preloadReward(s); idle()
        AdManager.onTrimMemory(TRIM_MEMORY_RUNNING_MODERATE)
        assertFalse(GroMoreAdManager.isRewardReady(s)) // cleared, and the preload was paused
        AdManager.onTrimMemory(TRIM_MEMORY_RUNNING_LOW)
        AdManager.preloadReward(s); idle()
        AdManager.onTrimMemory(TRIM_MEMORY_RUNNING_MODERATE)
        assertFalse(GroMoreAdManager.isRewardReady(s)) // RUNNING_LOW paused it too
        assertFalse(AdManager.showInterstitialIfReady(AdScene.INTERSTITIAL_EXIT) { closed++ }) // cleared: a preload starts
        idle(); assertEquals(7, closed)
        assertTrue(AdManager.showInterstitialIfReady(AdScene.INTERSTITIAL_EXIT) { closed++ }); idle()
        AdManager.preloadReward(s); assertTrue(GroMoreAdManager.isRewardReady(s)) // in flight
        idle(); assertTrue(GroMoreAdManager.isRewardReady(s))
        assertEquals(8, closed)
        // Only real closes are tracked: the shows at 870, 872 and 891 make three, and refused
        // calls add none.
        assertEquals(3, tracked().count { it.startsWith("ad_close slot=INTERSTITIAL") })
    }

    @Test fun bannerShowsPlaceholderThenAdAndFollowsSdkReady() {
        // With a manual clock, the banner's retry delays and its 60 s refresh happen only when the
        // test advances time.
        rule.mainClock.autoAdvance = false
        var enabled by mutableStateOf(true)
        rule.setContent { AdBanner(AdScene.BANNER_HOME, enabled) }
        // Three frames with looper idles in between let effects launch and posted load results
        // land.
        fun frames() = repeat(3) { rule.mainClock.advanceTimeByFrame(); idle() }
        frames(); assertEquals(listOf("广告加载中…"), adTexts()) // refused before consent: retry in 5 s
        rule.mainClock.advanceTimeBy(5_000); frames(); assertEquals(listOf("广告加载中…"), adTexts())
        rule.mainClock.advanceTimeBy(10_000); frames(); assertEquals(emptyList<String>(), adTexts()) // 3rd failure
        consent(); frames(); assertEquals(listOf("广告 104766171"), adTexts()) // sdkReady restarts the load
        val first = adViews().single()
        rule.mainClock.advanceTimeBy(60_000); frames(); assertNotSame(first, adViews().single()) // refreshed
        // Disabling removes the banner view entirely instead of showing the placeholder.
        enabled = false; frames(); assertEquals(emptyList<String>(), adTexts())
    }

    @Test fun feedDeliversViewAndReleaseDestroysIt() {
        consent()
        var feed: AdFeedView? = null
        AdManager.loadFeedView(act, AdScene.FEED_RANK) { feed = it }; idle()
        val view = feed!!.view
        assertEquals("广告 104765639", (view as TextView).text)
        // release() detaches the view from its parent, here a throwaway FrameLayout.
        FrameLayout(act).addView(view); feed!!.release()
        assertNull(view.parent)
        var shown by mutableStateOf(true); var scene by mutableStateOf(AdScene.FEED_RANK)
        rule.setContent { if (shown) AdFeedCard(scene) }
        // The composition starts the load, the looper delivers it, and the next composition shows
        // the view.
        rule.waitForIdle(); idle(); rule.waitForIdle()
        assertEquals(listOf("广告 104765639"), adTexts())
        shown = false; rule.waitForIdle()
        assertEquals(emptyList<String>(), adTexts())
        // A new scene's feed replaces and releases the old one; one that lands after the card left is released.
        val loads = mutableListOf<(AdFeedView?) -> Unit>()
        // Delegating to GroMoreAdManager keeps every other call real, while feed loads are only
        // captured, so the test decides when each one arrives.
        override(object : AdEngine by GroMoreAdManager {
            override fun loadFeedView(context: Context, scene: AdScene, onReady: (AdFeedView?) -> Unit) { loads += onReady }
        })
        var released = 0
        // deliver(n) hands load n a view labelled with n; releasing that view increments released.
        fun deliver(n: Int) { loads[n](AdFeedView(TextView(act).apply { text = "广告 $n" }) { released++ }); rule.waitForIdle() }
        shown = true; rule.waitForIdle(); deliver(0)
        scene = AdScene.REWARD_RANK; rule.waitForIdle(); deliver(1)
        // Feed 1 replaced feed 0 on screen and released it, giving one release.
        assertEquals(listOf("广告 1") to 1, adTexts() to released)
        scene = AdScene.REWARD_HINT; rule.waitForIdle(); shown = false; rule.waitForIdle(); deliver(2)
        // Leaving the card released feed 1 (2), and feed 2, delivered after the card was gone, was
        // released on arrival (3).
        assertEquals(3, released)
    }

    @Test fun rewardButtonDropsSecondTapAndInterstitialEffectShows() {
        consent()
        var granted = 0; var dismissed = 0; var trigger by mutableStateOf(false); var done = 0
        rule.setContent {
            RewardAdButton(s, "看广告", onGranted = { granted++ }, onDismiss = { dismissed++ })
            InterstitialAdEffect(end, trigger) { done++ }
        }
        rule.onNodeWithText("看广告").performClick().performClick()
        rule.waitForIdle(); idle()
        assertEquals(1 to 1, granted to dismissed) // unthrottled, the second tap plays a second show
        idle(250)
        rule.onNodeWithText("看广告").performClick(); rule.waitForIdle(); idle()
        assertEquals(2 to 2, granted to dismissed)
        assertEquals(0, done)
        // Turning trigger on makes InterstitialAdEffect show the END ad and call back once when it
        // closes.
        trigger = true; rule.waitForIdle(); idle()
        assertEquals(1, done)
        // Both the show and the close of the END slot are tracked.
        assertTrue(tracked().containsAll(listOf("ad_show slot=INTERSTITIAL_END mock=false", "ad_close slot=INTERSTITIAL_END mock=false")))
    }
}
