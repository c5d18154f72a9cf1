/*
 * Serves rewarded video, banner and feed ads through the GDT SDK behind the AdEngine interface,
 * once privacy consent is given and the SDK has started. Each request first claims a busy flag for
 * its kind and scene through canRequest or canPreload, and each way out of that request releases
 * the flag. Rewarded video runs as one RewardSession at a time: showReward either shows a cached
 * ad, joins the load in flight for the same scene, or starts a load. The shared rewardListener
 * then shows or caches the loaded ad. Only one reward load runs at a time, so further preloads
 * wait in pendingPreloads and are drained by finishPreloadTurn. A main-thread watchdog ends a
 * session whose close callback never arrives, and finishReward records each grant by token through
 * RewardGrantGuard.
 */
package cn.valviren.bizhichongyuan.ads

import android.app.Activity
import android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE
import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE
import android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.valviren.bizhichongyuan.ads.GroMoreAdConfig.AdScene
import com.qq.e.ads.banner2.UnifiedBannerADListener
import com.qq.e.ads.banner2.UnifiedBannerView
import com.qq.e.ads.nativ.ADSize
import com.qq.e.ads.nativ.NativeExpressAD
import com.qq.e.ads.nativ.NativeExpressADView
import com.qq.e.ads.rewardvideo.RewardVideoAD
import com.qq.e.ads.rewardvideo.RewardVideoADListener
import com.qq.e.comm.managers.GDTAdSdk
import com.qq.e.comm.util.AdError
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.ArrayDeque

/**
 * 优量汇（GDT）广告引擎：激励视频、Banner、信息流；插屏暂未接入。
 *
 * 隐私未同意时不初始化 SDK；初始化或请求异常时静默降级（不弹窗）。
 * 激励按 token 防重复发奖，并由看门狗兜底未回调 onADClose 的情况。
 */
object YLHAdManager : AdEngine {

    private const val TAG = "BZCY_AD_YLH"
    /**
     * Runs watchdog timers and retry delays on the main thread, and delivers the banner and feed
     * ready callbacks there.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set on every init call, including a refusal, so canRequest and canPreload reject everything
     * until a later call passes true.
     */
    @Volatile var privacyGranted: Boolean = false; private set
    /**
     * Flipped only after consent, so a refused first init does not block a later consented one;
     * guard creation and SDK start run at most once.
     */
    private val initOnce = AtomicBoolean(false)
    /**
     * Compose state, so UI that reads sdkReady recomposes when the start callback sets it.
     */
    private var _sdkReady by mutableStateOf(false)
    override val sdkReady: Boolean get() = _sdkReady

    @Volatile var tracker: AdTracker = AnalyticsAdTracker
    /**
     * Assigned in init before the SDK starts, and sessions need sdkReady, which only
     * onStartSuccess sets, so finishReward finds it initialised.
     */
    internal lateinit var rewardGuard: RewardGrantGuard

    @Volatile var memoryConstrained = false; private set
    @Volatile internal var currentActivity: Activity? = null
    /**
     * Keys are "<kind>_<scene name>", e.g. "reward_REWARD_HINT"; true means a request of that kind
     * and scene is in flight. Preloads and shows of a scene share one key.
     */
    private val busy = ConcurrentHashMap<String, AtomicBoolean>()
    /**
     * Keyed like busy but with "_preload" stripped, so show failures and preload failures of a
     * scene share one backoff state.
     */
    private val retryPolicies = ConcurrentHashMap<String, AdRetryPolicy>()

    // ─── 激励缓存/当前会话 ─────────────────────────────
    private val cachedReward = ConcurrentHashMap<AdScene, RewardVideoAD>()
    /**
     * The single reward load in flight, shared by showReward and preloadReward; while it is
     * non-null no other reward load starts.
     */
    private var activeLoading: RewardVideoAD? = null
    private var activeLoadingScene: AdScene? = null
    /**
     * The session whose callbacks are still owed; onADClose, onError, the watchdog and the
     * showReward catch each clear it before calling onClosed.
     */
    private var rewardSession: RewardSession? = null
    /**
     * True when a caller waits for the load in flight; onADLoad then shows instead of caching, and
     * onError treats the failure as ending the session.
     */
    private var showRewardWhenReady = false

    /**
     * Time from showAD until an unclosed session is ended; onReward replaces it with
     * rewardCloseGraceMs.
     */
    private const val rewardWatchdogMs = 180_000L
    /** 激励已达奖励点后看门狗短超时，避免 onADClose 未达时挂死过久。 */
    private const val rewardCloseGraceMs = 20_000L
    /**
     * Only one watchdog is pending at a time, because arming cancels the previous one.
     */
    private var rewardWatchdog: Runnable? = null

    // ─── Banner（与激励并行）───────────────────────────────────
    private val bannerViews = ConcurrentHashMap<AdScene, UnifiedBannerView>()

    // ─── 激励会话 ─────────────────────────────────────────────
    private class RewardSession(
        val scene: AdScene,
        val token: String,
        val onGranted: () -> Unit,
        val onClosed: () -> Unit,
        var granted: Boolean = false,
    )

    // ════════════════════════════════════════════════════════════
    // init —— 异常时静默降级
    // ════════════════════════════════════════════════════════════
    override fun init(context: Context, granted: Boolean) {
        privacyGranted = granted
        if (!granted) {
            Log.i(TAG, "隐私协议未同意，优量汇 SDK 不初始化（合规红线）")
            return
        }
        if (!initOnce.compareAndSet(false, true)) return
        // Built only after consent, before the SDK starts, so the reward flow never reaches it
        // uninitialised.
        rewardGuard = RewardGrantGuard(SharedPrefsRewardStore(context.applicationContext))
        try {
            Log.i(TAG, "初始化优量汇 GDTAdSdk：mediaAppId=YOUR_GDT_APP_ID")
            GDTAdSdk.initWithoutStart(context.applicationContext, "YOUR_GDT_APP_ID")
            // On failure sdkReady stays false, so every later request and preload is refused.
            GDTAdSdk.start(object : GDTAdSdk.OnStartListener {
                override fun onStartSuccess() {
                    _sdkReady = true
                    Log.i(TAG, "优量汇 SDK 初始化成功 → 预热激励位")
                    // With a resumed activity, the first call starts a load and the second finds
                    // activeLoading set, so REWARD_HINT is queued until the first load settles.
                    preloadReward(AdScene.REWARD_CONTINUE)
                    preloadReward(AdScene.REWARD_HINT)
                }
                override fun onStartFailed(e: Exception?) {
                    Log.e(TAG, "优量汇 SDK 初始化失败（静默降级）", e)
                }
            })
        } catch (t: Throwable) {
            Log.e(TAG, "优量汇 SDK 初始化异常（静默降级）", t)
        }
    }

    /**
     * Preloads, feed loads from a non-Activity context, toasts and the watchdog relaunch all use
     * this activity.
     */
    override fun onActivityResumed(activity: Activity) { currentActivity = activity }
    override fun onActivityDestroyed(activity: Activity) {
        if (currentActivity === activity) currentActivity = null
    }

    override fun onTrimMemory(level: Int) {
        when {
            // COMPLETE (80) drops cached ads and all busy flags. The running levels RUNNING_LOW (10)
            // and RUNNING_CRITICAL (15) only pause preloading; UI_HIDDEN (20) up to 60, sent when the
            // app goes to the background, change nothing. RUNNING_MODERATE (5) or below resumes it.
            level >= TRIM_MEMORY_COMPLETE -> { memoryConstrained = true; releaseCachedAds(); Log.w(TAG, "内存告急：停止预加载并清空优量汇缓存") }
            level in TRIM_MEMORY_RUNNING_LOW until TRIM_MEMORY_UI_HIDDEN -> { if (!memoryConstrained) Log.w(TAG, "内存偏低：暂停优量汇预加载"); memoryConstrained = true }
            level <= TRIM_MEMORY_RUNNING_MODERATE -> { if (memoryConstrained) { memoryConstrained = false; Log.i(TAG, "内存恢复：恢复优量汇预加载") } }
        }
    }

    // ════════════════════════════════════════════════════════════
    // 激励 —— token 防重复发奖
    // ════════════════════════════════════════════════════════════
    override fun showReward(
        activity: Activity, scene: AdScene,
        onGranted: () -> Unit, onClosed: () -> Unit,
    ) {
        // The caller still gets onClosed even though no session was created.
        if (!canRequest("reward", scene)) { toast(activity, "广告加载中，请稍后"); onClosed(); return }
        val posId = YLHAdConfig.posIdOf(scene)
        if (posId.isNullOrBlank()) {
            // 无可用广告位：释放请求锁并直接结束
            Log.i(TAG, "激励无可用位，跳过 scene=$scene"); release("reward_${scene.name}"); onClosed(); return
        }
        // A fresh token per call is the key RewardGrantGuard uses to record a grant for this
        // session.
        val token = UUID.randomUUID().toString()
        Log.i(TAG, "showReward scene=$scene pos=$posId token=$token")
        try {
            // Set before any show or load, so listener callbacks fired by showAD or loadAD find
            // the session.
            rewardSession = RewardSession(scene, token, onGranted, onClosed)
            val ready = cachedReward[scene]
            // A cached ad is used only while valid and unshown, and it is removed so it cannot be
            // shown twice. Its busy flag stays claimed until finishReward or the watchdog releases
            // it.
            if (ready != null && ready.isValid && !ready.hasShown()) {
                cachedReward.remove(scene)
                rewardSession?.let { armRewardWatchdog(it) }
                ready.showAD(); return
            }
            // If the load in flight is for this scene, setting the flag makes onADLoad show it
            // rather than cache it. A load for another scene makes this call end at once.
            if (activeLoading != null) {
                if (activeLoadingScene != scene) {
                    Log.i(TAG, "showReward 被拒：另一场景激励在途 scene=$scene loadingScene=$activeLoadingScene")
                    rewardSession = null; release("reward_${scene.name}")
                    toast(activity, "广告加载中，请稍后"); onClosed(); return
                }
                showRewardWhenReady = true; return
            }
            showRewardWhenReady = true
            activeLoadingScene = scene
            // The flag set above makes onADLoad show this ad as soon as it arrives.
            RewardVideoAD(activity, posId, rewardListener, true).also { activeLoading = it }.loadAD()
        } catch (t: Throwable) {
            Log.e(TAG, "激励展示异常（静默）scene=$scene", t)
            // Resets all reward load state and closes through the session's onClosed, or through
            // the argument if the session was never stored.
            val s = rewardSession; rewardSession = null; showRewardWhenReady = false
            activeLoading = null; activeLoadingScene = null
            release("reward_${scene.name}")
            toast(activity, "广告加载中，请稍后")
            (s?.onClosed ?: onClosed)()
        }
    }

    /**
     * One listener for every RewardVideoAD. Its callbacks carry no scene, so it reads the shared
     * fields to tell a waited-for load from a preload.
     */
    private val rewardListener = object : RewardVideoADListener {
        override fun onADLoad() {
            val ad = activeLoading ?: return; val scene = activeLoadingScene ?: lastPreloadScene
            // A loaded ad is shown at once only when a caller is waiting. Otherwise it becomes the
            // scene's cached ad, overwriting any earlier one of that scene.
            if (showRewardWhenReady && rewardSession != null) {
                showRewardWhenReady = false; rewardSession?.let { armRewardWatchdog(it) }; ad.showAD()
            } else {
                cachedReward[scene] = ad; track(AdEvent.LOAD_SUCCESS, scene, extra = mapOf("preload" to true, "scene" to scene.name))
            }
            // Runs on both branches: frees the scene's flag, clears the load slot, then starts the
            // next queued preload.
            release("reward_${scene.name}"); activeLoading = null; activeLoadingScene = null; finishPreloadTurn()
        }
        override fun onADExpose() = Unit
        override fun onADShow() { rewardSession?.let { Log.i(TAG, "激励已展示 scene=${it.scene}"); track(AdEvent.SHOW, it.scene) } }
        // Only the first call marks the grant and shortens the watchdog to 20 s. The payout
        // happens later, in finishReward, on close or on watchdog.
        override fun onReward(map: Map<String, Any>) {
            val s = rewardSession ?: return
            if (!s.granted) {
                s.granted = true
                armRewardWatchdog(s, rewardCloseGraceMs)
            }
        }
        override fun onADClick() { rewardSession?.let { track(AdEvent.CLICK, it.scene) } }
        // Clearing rewardSession before finishReward makes any later close or watchdog for this
        // session a no-op.
        override fun onADClose() { cancelRewardWatchdog(); rewardSession?.let { rewardSession = null; finishReward(it) } }
        override fun onVideoCached() = Unit
        override fun onVideoComplete() = Unit
        override fun onError(error: AdError?) {
            // A null error gives code -1; with no load scene the failure is charged to
            // lastPreloadScene.
            val code = error?.errorCode ?: -1; val cur = activeLoadingScene ?: lastPreloadScene
            // A load in flight that no caller waits for is a preload, even while a session's ad plays.
            val preloadFailed = activeLoading != null && !showRewardWhenReady
            activeLoading = null; activeLoadingScene = null
            // takeUnless drops the session when the error came from a preload, so a playing
            // session is not ended by it.
            val s = rewardSession.takeUnless { preloadFailed }
            // With a session that this error belongs to, the waiting caller gets onClosed. Otherwise
            // this was a preload, and onAdLoadFailed may schedule a delayed retry.
            if (s != null) {
                // 有会话：提示并结束会话
                cancelRewardWatchdog(); rewardSession = null; showRewardWhenReady = false
                Log.e(TAG, "激励加载/展示失败 scene=${s.scene} code=$code msg=${error?.errorMsg}")
                // The kind "reward" has no "_preload" suffix, so onAdLoadFailed records the
                // failure and backoff but schedules no retry.
                onAdLoadFailed("reward", s.scene, code)
                release("reward_${s.scene.name}")
                currentActivity?.let { toast(it, "广告加载中，请稍后") }; s.onClosed()
            } else {
                // 预加载失败：记录并退避重试
                Log.w(TAG, "激励预加载失败 code=$code msg=${error?.errorMsg} scene=$cur（退避重试）")
                // This kind may schedule preloadReward for the scene after the delay returned by
                // the policy.
                onAdLoadFailed("reward_preload", cur, code)
                release("reward_${cur.name}")
            }
            // Draining after a failure too lets a queued scene start its load.
            finishPreloadTurn()
        }
    }

    /**
     * The identity check `live === session` makes a timer stale once its session has finished or
     * been replaced. Example: onReward at 30 s rearms with 20 s, and with no close by 50 s the
     * runnable pays out through finishReward.
     */
    private fun armRewardWatchdog(session: RewardSession, delayMs: Long = rewardWatchdogMs) {
        cancelRewardWatchdog()
        val r = Runnable {
            rewardWatchdog = null
            val live = rewardSession
            if (live != null && live === session) {
                val scene = session.scene
                val grantedSnap = session.granted
                Log.w(TAG, "激励看门狗触发：${delayMs}ms 未收到 onADClose scene=$scene granted=$grantedSnap")
                rewardSession = null
                release("reward_${session.scene.name}")
                // Relaunches the game activity before any callback runs, in case the ad activity
                // is still on top.
                currentActivity?.let { bringGameToFront(it) }
                if (session.granted) {
                    finishReward(session)
                } else {
                    track(AdEvent.CLOSE, session.scene)
                    currentActivity?.let { toast(it, "广告未完整播放，本次未发放奖励") }
                    session.onClosed()
                    preloadReward(session.scene)
                }
            }
        }
        rewardWatchdog = r
        mainHandler.postDelayed(r, delayMs)
    }

    private fun cancelRewardWatchdog() {
        rewardWatchdog?.let { mainHandler.removeCallbacks(it) }
        rewardWatchdog = null
    }

    private fun bringGameToFront(activity: Activity) {
        try {
            // The activity's own class with SINGLE_TOP and REORDER_TO_FRONT brings an existing
            // instance of it to the front.
            val relaunch = Intent(activity, activity::class.java).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                )
            }
            activity.startActivity(relaunch)
        } catch (t: Throwable) {
            Log.w(TAG, "看门狗拉回前台失败", t)
        }
    }

    /**
     * The guard decides whether the token's grant is recorded and tracked. session.onGranted runs
     * whenever the session is marked granted, and it always comes before onClosed.
     */
    private fun finishReward(session: RewardSession) {
        cancelRewardWatchdog()
        release("reward_${session.scene.name}")
        if (session.granted) {
            if (rewardGuard.shouldGrant(session.scene.name, session.token)) {
                rewardGuard.onGranted(session.scene.name, session.token)
                track(AdEvent.REWARD_GRANTED, session.scene)
                Log.i(TAG, "奖励发放 scene=${session.scene} token=${session.token}")
            } else {
                Log.w(TAG, "奖励防重复命中，跳过发放 scene=${session.scene} token=${session.token}")
            }
            session.onGranted()
        }
        track(AdEvent.CLOSE, session.scene)
        session.onClosed()
        // Refills the scene's cache slot for the next showReward.
        preloadReward(session.scene)
    }

    override fun preloadReward(scene: AdScene) {
        // Claims the scene's reward flag silently; it fails under memory pressure, before consent
        // or SDK start, or while that scene is busy.
        if (!canPreload("reward", scene)) return
        val activity = currentActivity ?: run { release("reward_${scene.name}"); return }
        val posId = YLHAdConfig.posIdOf(scene)
        if (posId.isNullOrBlank()) { release("reward_${scene.name}"); return }
        // A queued scene is stored once and its flag is released, because the drained call claims
        // it again.
        if (activeLoading != null) { if (scene !in pendingPreloads) pendingPreloads.addLast(scene); release("reward_${scene.name}"); return }
        try {
            // Clearing showRewardWhenReady makes onADLoad cache this ad instead of showing it.
            lastPreloadScene = scene; showRewardWhenReady = false; activeLoadingScene = scene
            RewardVideoAD(activity, posId, rewardListener, true).also { activeLoading = it }.loadAD()
        } catch (t: Throwable) {
            Log.e(TAG, "激励预加载异常 scene=$scene", t); release("reward_${scene.name}"); activeLoading = null; activeLoadingScene = null; finishPreloadTurn()
        }
    }

    /**
     * The fallback scene for listener callbacks when activeLoadingScene is null.
     */
    private var lastPreloadScene: AdScene = AdScene.REWARD_CONTINUE
    private val pendingPreloads = ArrayDeque<AdScene>()
    /**
     * Stops as soon as a drained preload starts a load. Entries that return early, for lack of an
     * activity or slot or under memory pressure, are dropped from the queue.
     */
    private fun finishPreloadTurn() {
        while (pendingPreloads.isNotEmpty()) { val next = pendingPreloads.removeFirst(); preloadReward(next); if (activeLoading != null) break }
    }

    // ════════════════════════════════════════════════════════════
    // 插屏 —— 暂未接入：始终 onClosed 并返回 false；预加载为空操作
    // ════════════════════════════════════════════════════════════
    override fun showInterstitialIfReady(scene: AdScene, onClosed: () -> Unit): Boolean {
        if (!YLHAdConfig.hasSlot(scene)) { onClosed(); return false }
        onClosed(); return false
    }
    override fun preloadInterstitial(scene: AdScene) {
        YLHAdConfig.hasSlot(scene)
    }

    // ════════════════════════════════════════════════════════════
    // Banner（与激励并行）
    // ════════════════════════════════════════════════════════════
    override fun loadBanner(activity: Activity, scene: AdScene, widthDp: Int, onReady: (View?) -> Unit) {
        if (!canRequest("banner", scene)) { onReady(null); return }
        val posId = YLHAdConfig.posIdOf(scene)
        if (posId.isNullOrBlank()) { release("banner_${scene.name}"); onReady(null); return }
        try {
            // Destroys the scene's previous banner before it is replaced.
            bannerViews.remove(scene)?.destroy()
            // The listener is created before the banner exists, so the holder passes the view to
            // onADReceive after construction.
            val holder = arrayOfNulls<UnifiedBannerView>(1)
            // Only the first of onADReceive and onNoAD releases the flag and calls onReady.
            var settled = false; val banner = UnifiedBannerView(
                activity, posId, object : UnifiedBannerADListener {
                    override fun onADReceive() { if (settled) return; settled = true; release("banner_${scene.name}"); track(AdEvent.LOAD_SUCCESS, scene); mainHandler.post { onReady(holder[0]) } }
                    override fun onNoAD(error: AdError?) { if (settled) return; settled = true; onAdLoadFailed("banner", scene, error?.errorCode ?: -1); release("banner_${scene.name}"); mainHandler.post { onReady(null) } }
                    override fun onADExposure() { track(AdEvent.SHOW, scene) }
                    override fun onADClicked() { track(AdEvent.CLICK, scene) }
                    override fun onADClosed() = Unit
                    override fun onADLeftApplication() = Unit
                },
            )
            banner.setRefresh(0) // 关闭自动刷新
            holder[0] = banner
            // Kept so the next load of the scene or releaseCachedAds can destroy it.
            bannerViews[scene] = banner
            banner.loadAD()
        } catch (t: Throwable) { Log.e(TAG, "Banner 加载异常 scene=$scene", t); release("banner_${scene.name}"); onReady(null) }
    }

    override fun loadFeedView(context: Context, scene: AdScene, onReady: (AdFeedView?) -> Unit) {
        if (!canRequest("feed", scene)) { onReady(null); return }
        val posId = YLHAdConfig.posIdOf(scene)
        // The SDK needs an Activity, so a non-Activity context falls back to the resumed one.
        val act = context as? Activity ?: currentActivity
        if (posId.isNullOrBlank() || act == null) { release("feed_${scene.name}"); onReady(null); return }
        try {
            var settled = false
            val listener = object : NativeExpressAD.NativeExpressADListener {
                override fun onADLoaded(adList: MutableList<NativeExpressADView>?) {
                    if (settled) return
                    settled = true
                    release("feed_${scene.name}")
                    // loadAD(1) asks for one view, and only the first one returned is used.
                    val view = adList?.firstOrNull()
                    if (view == null) { mainHandler.post { onReady(null) }; return }
                    track(AdEvent.LOAD_SUCCESS, scene, extra = mapOf("count" to adList.size))
                    view.render()
                    mainHandler.post {
                        // The wrapper's release lambda destroys the SDK view, and runCatching
                        // keeps a throwing destroy from propagating.
                        onReady(AdFeedView(view) { runCatching { view.destroy() } })
                    }
                }

                override fun onNoAD(error: AdError?) {
                    if (settled) return
                    settled = true
                    onAdLoadFailed("feed", scene, error?.errorCode ?: -1)
                    release("feed_${scene.name}")
                    mainHandler.post { onReady(null) }
                }

                override fun onADExposure(view: NativeExpressADView?) = track(AdEvent.SHOW, scene)
                override fun onADClicked(view: NativeExpressADView?) = track(AdEvent.CLICK, scene)
                override fun onADClosed(view: NativeExpressADView?) = Unit
                override fun onADLeftApplication(view: NativeExpressADView?) = Unit
                override fun onRenderFail(view: NativeExpressADView?) = Unit
                override fun onRenderSuccess(view: NativeExpressADView?) = Unit
            }
            NativeExpressAD(act, ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT), posId, listener)
                .loadAD(1)
        } catch (t: Throwable) {
            Log.e(TAG, "信息流加载异常 scene=$scene", t)
            release("feed_${scene.name}")
            onReady(null)
        }
    }

    // ─── busy/retry/track ────────────────────────────
    private fun canRequest(kind: String, scene: AdScene): Boolean {
        if (!privacyGranted) { Log.i(TAG, "$scene 被拒：隐私未同意（红线）"); return false }
        if (!sdkReady) { Log.i(TAG, "$scene 被拒：优量汇 SDK 未就绪"); return false }
        val key = "${kind}_${scene.name}"
        if (busy[key]?.get() == true) { Log.i(TAG, "$scene 被拒：$kind 请求在途（busy 锁未释放）"); return false }
        // The earlier get only logs a reason. Claiming is the compareAndSet, so when two callers
        // race for one key only one of them wins.
        return busy.getOrPut(key) { AtomicBoolean(false) }.compareAndSet(false, true)
    }
    private fun canPreload(kind: String, scene: AdScene): Boolean {
        // Unlike canRequest it logs nothing and also refuses while memory is constrained.
        if (!privacyGranted || !sdkReady || memoryConstrained) return false
        val key = "${kind}_${scene.name}"; if (busy[key]?.get() == true) return false
        return busy.getOrPut(key) { AtomicBoolean(false) }.compareAndSet(false, true)
    }
    /**
     * An unknown key is a no-op, because getOrPut is never called here.
     */
    private fun release(key: String) { busy[key]?.set(false) }
    private fun onAdLoadFailed(kind: String, scene: AdScene, code: Int) {
        track(AdEvent.LOAD_FAIL, scene, errCode = code)
        // Example: "reward_preload" for REWARD_HINT gives key "reward_REWARD_HINT". If onFailure
        // returns a positive delay, preloadReward(REWARD_HINT) is posted after it.
        val isPreload = kind.endsWith("_preload"); val baseKind = kind.removeSuffix("_preload")
        val key = "${baseKind}_${scene.name}"
        val retry = retryPolicies.getOrPut(key) { AdRetryPolicy() }.onFailure()
        if (isPreload && retry > 0 && baseKind == "reward") mainHandler.postDelayed({ preloadReward(scene) }, retry)
    }
    /**
     * Clearing busy drops every flag, so any scene can request again after memory pressure. A load
     * that a caller is waiting for is kept, so its show still runs and closes.
     */
    private fun releaseCachedAds() { cachedReward.clear(); if (!showRewardWhenReady) { activeLoading = null; activeLoadingScene = null }; pendingPreloads.clear(); bannerViews.values.forEach { runCatching { it.destroy() } }; bannerViews.clear(); busy.clear() }
    /**
     * Toast failures are logged so they do not break the ad flow.
     */
    private fun toast(activity: Activity, msg: String) { try { Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show() } catch (t: Throwable) { Log.e(TAG, "toast 异常", t) } }
    /**
     * The provider entry is added last, so it wins over a "provider" key in extra; exceptions from
     * the tracker are logged.
     */
    private fun track(event: AdEvent, scene: AdScene, errCode: Int? = null, extra: Map<String, Any> = emptyMap()) { try { tracker.track(event, scene.name, errCode, extra + mapOf("provider" to "ylh")) } catch (t: Throwable) { Log.e(TAG, "埋点异常", t) } }
}
