/*
 * Routes every ad request of the app, whether reward, interstitial, banner or feed, either to the
 * TTAdSdk mediation SDK or to MockAdEngine, and only after privacy consent. init records consent,
 * creates the reward guard and either declares mock readiness or starts the SDK, whose success
 * callback polls isSdkReady and then preloads four scenes. Each request or preload first claims a
 * per-key AtomicBoolean in busy through canRequest or canPreload, and every callback path must
 * call release with the same key. Preloaded reward and interstitial instances wait in maps keyed
 * by code id and are removed when shown. Load failures drive per-key AdRetryPolicy backoff, and
 * reward playback ends in finishReward under a watchdog.
 */
package cn.valviren.bizhichongyuan.ads

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.valviren.bizhichongyuan.ads.GroMoreAdConfig.AdScene
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTFeedAd
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import com.bytedance.sdk.openadsdk.TTNativeAd
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.bytedance.sdk.openadsdk.mediation.init.MediationConfig
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 穿山甲 GroMore 广告引擎：激励、插屏、Banner、信息流。
 * 未同意隐私不初始化 SDK；所有 SDK 异常静默降级，游戏不受影响。
 */
object GroMoreAdManager : AdEngine {

    private const val TAG = "BZCY_AD"

    /** 激励播放期看门狗时长（3 分钟兜底）。 */
    private val rewardWatchdogMs = 180_000L

    /** 奖励到达后等待 onAdClose 的收尾宽限期（20s）。 */
    private val rewardCloseGraceMs = 20_000L

    /** Mock 模式：开启 MOCK 且未配置 AppId 时离线模拟，不请求穿山甲。 */
    val isMockMode: Boolean
        get() = GroMoreAdConfig.MOCK && GroMoreAdConfig.appId().isBlank()

    /** SDK 是否初始化完成（Mock 模式下直接就绪）。Compose 可观察。 */
    private var _sdkReady by mutableStateOf(false)
    /**
     * Backed by Compose state, so composables reading it recompose when it flips. It is set true
     * only in the mock branch of init or in the SDK start success callback, and nothing here sets
     * it back to false.
     */
    override val sdkReady: Boolean get() = _sdkReady

    /** 隐私合规红线是否满足（未同意绝不初始化/展示，UI 层用于隐藏入口）。 */
    @Volatile
    var privacyGranted = false
        /**
         * Written on every init call, even after initOnce is spent, so a later init(context,
         * false) turns every gate off without tearing down an SDK that is already running.
         */
        private set

    /** 低内存静默降级中（UI 层可用于暂停/隐藏展示入口，游戏不受影响）。 */
    @Volatile
    var memoryConstrained = false
        /**
         * Set only by onTrimMemory. It blocks preloads, showInterstitialIfReady and isRewardReady,
         * but canRequest does not check it, so showReward, loadBanner and loadFeed still go ahead
         * while it is true.
         */
        private set

    /**
     * Flipped only after the consent check, so a refused init does not use it up. Once flipped,
     * later calls return early even if the first attempt stopped on a blank AppId or a failed SDK
     * start, so those paths are never retried.
     */
    private val initOnce = AtomicBoolean(false)

    /** 当前前台 Activity（供插屏/激励展示与预加载选对 context）。 */
    @Volatile internal var currentActivity: Activity? = null
    /**
     * Main-looper handler shared by config polling, the reward watchdog, backoff retries and the
     * delivery of banner and feed results.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 奖励发放幂等守卫，init 时注入持久化存储。 */
    internal lateinit var rewardGuard: RewardGrantGuard

    /** 已缓存的插屏实例：代码位 -> 广告对象。 */
    private val cachedInterstitials = ConcurrentHashMap<String, TTFullScreenVideoAd>()
    /**
     * 已缓存的激励实例：代码位 -> 广告对象。A scene's preloaded or surplus instance overwrites only
     * its own code id, and showReward plays the instance stored for the scene's code id.
     */
    private val cachedReward = ConcurrentHashMap<String, TTRewardVideoAd>()
    /** 并发护栏：防同一场景重叠/重复加载。 */
    private val busy = ConcurrentHashMap<String, AtomicBoolean>()
    /** 失败退避策略，每场景独立。key = 类型 + "_" + 场景名。 */
    private val retryPolicies = ConcurrentHashMap<String, AdRetryPolicy>()
    /** 埋点出口，可替换。 */
    @Volatile var tracker: AdTracker = AnalyticsAdTracker

    /**
     * 隐私同意后调用：**未同意绝不初始化 SDK**。
     * 幂等；失败只记日志，不影响游戏。
     */
    override fun init(context: Context, granted: Boolean) {
        // Consent is stored before the once-guard, so the latest call always decides whether
        // requests are allowed.
        privacyGranted = granted
        if (!granted) {
            Log.i(TAG, "隐私协议未同意，广告 SDK 不初始化（合规红线）")
            return
        }
        // A compareAndSet gives at most one caller the rest of init, even when calls race.
        if (!initOnce.compareAndSet(false, true)) return
        // The application context keeps the reward store from holding an Activity. rewardGuard is
        // assigned before every later return, so both the mock and SDK paths have it before
        // _sdkReady can become true. finishReward depends on this, because it is reachable only
        // after canRequest has seen _sdkReady.
        val app = context.applicationContext
        // 结算幂等/防重复发放：奖励记录落在 SharedPreferences
        rewardGuard = RewardGrantGuard(SharedPrefsRewardStore(app))

        // Mock 模式：不初始化 SDK，直接就绪
        if (isMockMode) {
            // Mock readiness skips watchConfigReady, so configReady stays false, and the preload
            // methods return at once in mock mode.
            _sdkReady = true
            Log.i(TAG, "广告 Mock 模式（ADS_MOCK=true）：激励/插屏离线模拟，不请求穿山甲")
            return
        }
        val appId = GroMoreAdConfig.appId()
        // With no AppId and no mock mode, _sdkReady stays false, so canRequest and canPreload
        // reject everything for the rest of the process.
        if (appId.isBlank()) {
            // 广告未开启（AppId 未填）：仅一条低干扰日志，无任何 SDK 行为变化
            Log.w(TAG, "穿山甲 AppId 未配置且未启用测试模式 → 广告全链路降级（游戏不受影响）")
            return
        }
        // SDK 异常统一 catch Throwable，静默降级
        try {
            Log.i(TAG, "初始化穿山甲 GroMore：appId=$appId testMode=${GroMoreAdConfig.isTestMode} debug=${GroMoreAdConfig.DEBUG}")
            // 联调诊断：打印设备 Android_ID，便于在后台【诊断分析→测试设备】添加本机。
            val androidId = Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ANDROID_ID
            )
            Log.i(TAG, "本机 Android_ID=$androidId（添加到 GroMore 后台【诊断分析→测试设备】）")
            val mediationConfig = MediationConfig.Builder()
                .setOpenAdnTest(GroMoreAdConfig.isTestMode)
                .setHttps(true)
                .build()
            // TTAdSdk.init only configures the SDK. Readiness is decided later by the asynchronous
            // start callback below, so _sdkReady is not set here.
            TTAdSdk.init(
                context.applicationContext,
                TTAdConfig.Builder()
                    .appId(appId)
                    .appName(GroMoreAdConfig.APP_NAME)
                    .useMediation(true) // 穿山甲 GroMore 聚合
                    .setMediationConfig(mediationConfig)
                    .titleBarTheme(1)
                    .allowShowNotify(true)
                    .directDownloadNetworkType(4, 3)
                    .debug(GroMoreAdConfig.DEBUG)
                    .build()
            )
            // 初始化成功后开始轮询线上配置是否就绪
            TTAdSdk.start(object : TTAdSdk.Callback {
                override fun success() {
                    // Readiness is published before config polling starts. watchConfigReady posts
                    // to mainHandler, so the polling runs on the main thread whatever thread this
                    // callback uses.
                    _sdkReady = true
                    Log.i(TAG, "穿山甲 GroMore SDK 初始化成功")
                    watchConfigReady()
                }
                override fun fail(code: Int, msg: String?) {
                    // A failed start leaves _sdkReady false and schedules no retry, so ads stay
                    // off until the process restarts.
                    Log.e(TAG, "穿山甲 GroMore SDK 初始化失败 code=$code msg=$msg")
                }
            })
        } catch (t: Throwable) {
            // Only synchronous throws from init or start land here. A failure reported later
            // arrives through fail() instead.
            Log.e(TAG, "穿山甲 SDK 初始化异常（静默降级）", t)
        }
    }

    /** Activity onResumed 时调用，用于广告展示/预加载选中当前 Activity。 */
    override fun onActivityResumed(activity: Activity) { currentActivity = activity }

    /** Activity onDestroyed：若销毁的是持有的 Activity，立即释放（防内存泄漏）。 */
    override fun onActivityDestroyed(activity: Activity) {
        if (currentActivity === activity) currentActivity = null
    }

    /**
     * 低内存静默防护：
     * - ≥80 TRIM_MEMORY_COMPLETE → 停止预加载并释放已缓存实例
     * - 10..15 RUNNING_LOW / RUNNING_CRITICAL → 暂停预加载（保留已缓存实例）
     * - ≤5 RUNNING_MODERATE → 解除，恢复预加载
     */
    override fun onTrimMemory(level: Int) {
        // Branches are checked from the highest level down: TRIM_MEMORY_COMPLETE is 80,
        // RUNNING_LOW is 10 and RUNNING_MODERATE is 5. Only the running levels 10 and 15 land in
        // the RUNNING_LOW branch; UI_HIDDEN (20) up to 60, sent when the app goes to the
        // background, and a level above 5 but below 10 change nothing.
        if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            // Besides dropping cached instances, releaseCachedAds clears every busy flag, so a
            // load that is still running loses its guard. Its later release call then finds no key
            // and does nothing. The flag stays true until a level of 5 or lower arrives.
            memoryConstrained = true
            releaseCachedAds()
            Log.w(TAG, "内存告急(TRIM_COMPLETE)：停止预加载并清空广告缓存")
        } else if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW &&
            level < android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            // Logs only on the transition into the constrained state, so repeated trim calls do
            // not flood the log.
            if (!memoryConstrained) Log.w(TAG, "内存偏低(RUNNING_LOW)：暂停广告预加载（保留已缓存实例）")
            memoryConstrained = true
        } else if (level <= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE) {
            // Clearing the flag does not start preloads by itself. Preloading resumes on the next
            // preload call, for example after an ad closes or a backoff retry fires.
            if (memoryConstrained) { memoryConstrained = false; Log.i(TAG, "内存恢复：恢复广告预加载") }
        }
    }

    /**
     * 轮询线上配置是否就绪：SDK start 成功后每秒调一次 isSdkReady()，最多 20 轮，
     * 就绪后补发各场景预加载。主线程轮询，异常静默，不阻塞主流程。
     */
    private fun watchConfigReady() {
        // The first check is posted immediately and each later one 1000 ms after the previous.
        // round reaches 20 about 19 s after the first check, the condition round < 20 then fails,
        // and polling stops with configReady still false.
        val maxRounds = 20
        var round = 0
        val runnable = object : Runnable {
            override fun run() {
                // A throw from isSdkReady counts as not ready but still uses up a round.
                val ready = runCatching { TTAdSdk.isSdkReady() }
                    .onFailure { Log.w(TAG, "isSdkReady 调用异常", it) }
                    .getOrDefault(false)
                round++
                Log.i(TAG, "配置就绪轮询 #$round: isSdkReady=$ready")
                if (ready) {
                    // None of the gates in this object read configReady. Requests depend only on
                    // _sdkReady, so ads may be requested before this flag is set.
                    configReady = true
                    Log.i(TAG, "穿山甲线上配置已就绪 → 补发预加载")
                    // Each preload passes through canPreload, so a scene that is already busy, any
                    // memory constraint, or a missing currentActivity quietly skips that scene.
                    preloadInterstitial(AdScene.INTERSTITIAL_END)
                    preloadInterstitial(AdScene.INTERSTITIAL_EXIT)
                    preloadReward(AdScene.REWARD_CONTINUE)
                    preloadReward(AdScene.REWARD_HINT)
                    return
                }
                // round lives in the enclosing function and is captured by the anonymous Runnable,
                // so every repost sees and increments the same counter.
                if (round < maxRounds) mainHandler.postDelayed(this, 1000L)
            }
        }
        mainHandler.post(runnable)
    }

    /** 线上配置是否已就绪。 */
    @Volatile
    var configReady: Boolean = false
        private set

    /** 激励广告本地预检：是否可立即展示。 */
    fun isRewardReady(scene: AdScene): Boolean =
        privacyGranted && _sdkReady && !memoryConstrained &&
            (isMockMode || cachedReward[GroMoreAdConfig.codeIdOf(scene)] != null || busyActive("reward_${scene.name}"))

    // ===== 激励发放 =====

    /**
     * 激励结束的统一出口：释放并发标记 → 按 token 幂等发奖 → 回调关闭 → 重新预加载。
     */
    private fun finishReward(
        scene: AdScene, token: String, granted: Boolean,
        onGranted: () -> Unit, onClosed: () -> Unit
    ) {
        // Releasing first matters because preloadReward below claims the same "reward_<scene>" key
        // through canPreload. If the release came later, that preload would see the key busy and
        // skip.
        release("reward_${scene.name}")
        // When no valid reward arrived, onGranted is never called, but onClosed and the new
        // preload still run.
        if (granted) {
            // 幂等：同 token 不重复记录发放
            if (rewardGuard.shouldGrant(scene.name, token)) {
                rewardGuard.onGranted(scene.name, token)
                track(AdEvent.REWARD_GRANTED, scene)
                Log.i(TAG, "奖励发放 scene=$scene token=$token")
                onGranted()
            } else {
                Log.w(TAG, "奖励防重复命中，跳过发放 scene=$scene token=$token")
                // The caller is still notified on a duplicate, so it has to tolerate onGranted
                // firing for a token the guard has already recorded.
                onGranted() // 仍回调，防丢单
            }
        }
        // onClosed runs before the preload, so the caller resumes its flow even if the preload
        // throws synchronously.
        onClosed()
        preloadReward(scene)
    }

    /** 统一挂 listener + 展示（cached / loadRewardVideoAd 回调共用）。 */
    private fun playReward(
        activity: Activity, scene: AdScene, posId: String, ad: TTRewardVideoAd,
        token: String, onGranted: () -> Unit, onClosed: () -> Unit
    ) {
        // granted and finished are locals captured by both the listener and the watchdog closure.
        // finished makes sure finishReward runs once, whichever of onAdClose and the watchdog
        // comes first.
        var granted = false
        var finished = false

        /**
         * 看门狗：武装（重置）一个 Runnable 到主 Looper。
         * - 播放期传入 [rewardWatchdogMs]（3 分钟兜底）；
         * - 拿到有效奖励后重挂为 [rewardCloseGraceMs]（20s），到点仍未收到 onAdClose 则拉回游戏并收尾。
         * finished 守卫保证与 onAdClose 互斥，不会重复发奖。
         */
        fun armWatchdog(delayMs: Long) {
            // activeRewardWatchdog is a single field for the whole object, so arming a watchdog
            // here also cancels any watchdog still pending from an earlier playback.
            activeRewardWatchdog?.let { mainHandler.removeCallbacks(it) }
            val wd = object : Runnable {
                override fun run() {
                    // Clearing the handle first means a later onAdClose finds nothing to remove.
                    // finished then makes that close return early.
                    activeRewardWatchdog = null
                    if (finished) return
                    finished = true
                    Log.w(TAG, "激励看门狗触发：${delayMs}ms 未收到 onADClose scene=$scene granted=$granted")
                    // The watchdog fires only when no close arrived in time, so the ad may still
                    // cover the game. Reordering the game Activity to the front brings the player
                    // back.
                    bringGameToFront(activity)
                    if (!granted) toast(activity, "广告未完整播放，本次未发放奖励")
                    finishReward(scene, token, granted, onGranted, onClosed)
                }
            }
            activeRewardWatchdog = wd
            mainHandler.postDelayed(wd, delayMs)
        }

        // Playback gets 180000 ms at first. If a valid reward arrives 30 s in, the watchdog is
        // re-armed for 20000 ms, so a missing close finishes with granted true about 50 s after
        // the start.
        armWatchdog(rewardWatchdogMs)
        ad.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
            override fun onAdShow() {
                Log.i(TAG, "激励已展示 scene=$scene")
                track(AdEvent.SHOW, scene)
            }
            override fun onAdVideoBarClick() { track(AdEvent.CLICK, scene) }
            override fun onVideoComplete() {}
            override fun onVideoError() { Log.e(TAG, "激励视频播放出错 scene=$scene") }
            override fun onRewardArrived(isRewardValid: Boolean, rewardType: Int, extraInfo: Bundle?) {
                // 有效奖励到达：标记已得奖，看门狗缩短为收尾宽限期
                if (isRewardValid && !granted) { granted = true; armWatchdog(rewardCloseGraceMs) }
            }
            @Suppress("DEPRECATION")
            override fun onRewardVerify(rewardVerify: Boolean, rewardAmount: Int, rewardName: String?, errorCode: Int, errorMsg: String?) {
                // 旧回调兜底；granted 守卫保证只处理一次
                if (rewardVerify && !granted) { granted = true; armWatchdog(rewardCloseGraceMs) }
            }
            override fun onSkippedVideo() { Log.i(TAG, "激励被跳过 scene=$scene") }
            override fun onAdClose() {
                // Returns early when the watchdog has already finished, so the reward is not
                // settled twice and the close is not tracked twice.
                if (finished) return
                finished = true
                activeRewardWatchdog?.let { mainHandler.removeCallbacks(it) }
                activeRewardWatchdog = null
                Log.i(TAG, "激励关闭 scene=$scene granted=$granted")
                track(AdEvent.CLOSE, scene)
                finishReward(scene, token, granted, onGranted, onClosed)
            }
        })
        // The listener and watchdog are attached before the show call, so callbacks fired during
        // showRewardVideoAd are not lost.
        ad.showRewardVideoAd(activity)
    }

    /**
     * 展示激励视频：优先用缓存实例，否则现加载后展示。
     * 奖励在关闭（或看门狗兜底）时由 finishReward 幂等发放。
     */
    override fun showReward(
        activity: Activity, scene: AdScene,
        onGranted: () -> Unit, onClosed: () -> Unit
    ) {
        // canRequest claims "reward_<scene>", the same key preloadReward uses. A preload still in
        // flight therefore makes the show refuse with the loading toast, and onClosed is still
        // called so the caller can move on.
        if (!canRequest("reward", scene)) { toast(activity, "广告加载中，请稍后"); onClosed(); return }
        // 防重复结算：本次展示独立会话 id，token 用 UUID 保证唯一。
        val token = UUID.randomUUID().toString()
        val posId = GroMoreAdConfig.codeIdOf(scene)
        Log.i(TAG, "showReward scene=$scene code=$posId mock=$isMockMode token=$token")
        // The mock path tracks its own show, click and grant events, then settles through
        // finishReward like a real close. finishReward releases the busy key, and its preload call
        // returns at once in mock mode.
        if (isMockMode) {
            // Mock 离线演示：模拟展示/点击/发放/关闭
            MockAdEngine.showReward(
                scene,
                { track(AdEvent.SHOW, scene) },
                { track(AdEvent.CLICK, scene) },
                { track(AdEvent.REWARD_GRANTED, scene) },
                { granted: Boolean ->
                    track(AdEvent.CLOSE, scene)
                    // 发放统一走 finishReward（幂等发放 + 重新预加载）
                    finishReward(scene, token, granted, onGranted, onClosed)
                }
            )
            return
        }
        // SDK 调用整段 runCatching，异常静默降级
        runCatching {
            // 优先用已缓存实例
            cachedReward.remove(posId)?.let {
                // Removing the instance from the map before playing means it cannot be played
                // twice. Because runCatching is inline, this return leaves showReward itself. The
                // busy key stays held until finishReward releases it.
                playReward(activity, scene, posId, it, token, onGranted, onClosed)
                return
            }
            // Loads on demand only when no preloaded instance exists, and uses the caller's
            // Activity rather than currentActivity.
            val ttAdNative = TTAdSdk.getAdManager().createAdNative(activity)
            // onRewardVideoAdLoad 与 onRewardVideoCached 可能先后回调；
            // shown 守卫保证只展示一次，多余的实例只缓存；已在播放的实例既不缓存也不重播。
            var shown = false
            // Remembers the instance being played, so a later load or cached callback that
            // delivers the same object is not cached and is not replayed.
            var played: TTRewardVideoAd? = null
            ttAdNative.loadRewardVideoAd(
                AdSlot.Builder().setCodeId(posId).setSupportDeepLink(true).build(),
                object : TTAdNative.RewardVideoAdListener {
                    override fun onRewardVideoAdLoad(ad: TTRewardVideoAd) {
                        // When a second callback arrives for the same load with another instance,
                        // shown is already set, so that instance is only stored for the next show.
                        if (ad === played) return
                        if (shown) { cachedReward[posId] = ad; return }
                        shown = true; played = ad
                        track(AdEvent.LOAD_SUCCESS, scene)
                        rewardPolicy(scene).onSuccess()
                        // The close wrapper resets shown, so a callback that arrives after the
                        // close is treated as a first delivery rather than cached.
                        playReward(activity, scene, posId, ad, token, onGranted) { shown = false; onClosed() }
                    }
                    override fun onRewardVideoCached() {}
                    // Same handling as the load callback. Whichever of the two arrives first
                    // plays, and success also resets the reward backoff.
                    override fun onRewardVideoCached(ad: TTRewardVideoAd) {
                        if (ad === played) return
                        if (shown) { cachedReward[posId] = ad; return }
                        shown = true; played = ad
                        track(AdEvent.LOAD_SUCCESS, scene)
                        rewardPolicy(scene).onSuccess()
                        playReward(activity, scene, posId, ad, token, onGranted) { shown = false; onClosed() }
                    }
                    override fun onError(code: Int, msg: String?) {
                        Log.e(TAG, "激励加载失败 scene=$scene code=$code msg=$msg")
                        // The kind has no _preload suffix, so this failure only raises the shared
                        // reward backoff and schedules no retry.
                        onAdLoadFailed("reward", scene, code)
                        release("reward_${scene.name}")
                        toast(activity, "广告加载中，请稍后")
                        onClosed()
                    }
                }
            )
        }.onFailure { e ->
            Log.e(TAG, "激励展示异常（静默）scene=$scene", e)
            // -1 marks a synchronous throw, as opposed to a code reported by the SDK.
            onAdLoadFailed("reward", scene, -1)
            release("reward_${scene.name}")
            toast(activity, "广告加载中，请稍后")
            onClosed()
        }
    }

    /** 预加载激励。幂等，失败静默退避重试。 */
    override fun preloadReward(scene: AdScene) {
        // Mock mode returns before canPreload, so no busy key is ever claimed for mock preloads.
        if (isMockMode) return
        // Without a currentActivity the claimed key is released at once. Otherwise it stays held
        // until the cached callback or the error releases it.
        if (!canPreload("reward", scene)) return
        // 无界面时不预加载，并释放并发标记
        val activity = currentActivity ?: run { release("reward_${scene.name}"); return }
        // Storing by code id means a newer preload replaces an older unplayed instance for the
        // same code id.
        val posId = GroMoreAdConfig.codeIdOf(scene)
        runCatching {
            val ttAdNative = TTAdSdk.getAdManager().createAdNative(activity)
            ttAdNative.loadRewardVideoAd(
                AdSlot.Builder().setCodeId(posId).setSupportDeepLink(true).build(),
                object : TTAdNative.RewardVideoAdListener {
                    // The load callback stores the instance but does not release the key. Only
                    // onRewardVideoCached or onError end the preload, so a show stays refused
                    // until one of them fires.
                    override fun onRewardVideoAdLoad(ad: TTRewardVideoAd) { cachedReward[posId] = ad }
                    override fun onRewardVideoCached() {}
                    override fun onRewardVideoCached(ad: TTRewardVideoAd) {
                        cachedReward[posId] = ad
                        Log.i(TAG, "激励预加载完成 scene=$scene")
                        track(AdEvent.LOAD_SUCCESS, scene, extra = mapOf("preload" to true))
                        // The backoff is reset only on the cached callback, not on the load
                        // callback.
                        rewardPolicy(scene).onSuccess()               // 退避复位
                        release("reward_${scene.name}")
                    }
                    override fun onError(code: Int, msg: String?) {
                        Log.w(TAG, "激励预加载失败 scene=$scene code=$code msg=$msg（退避重试）")
                        onAdLoadFailed("reward_preload", scene, code)
                        release("reward_${scene.name}")
                    }
                }
            )
        }.onFailure {
            Log.e(TAG, "激励预加载异常 scene=$scene", it)
            release("reward_${scene.name}")
        }
    }

    /**
     * 免强插：有预加载实例→展示+onClosed；无→静默 onClosed 不阻塞；
     * Activity 不可用→静默跳过。返回是否实际展示。调用方须在 onClosed 续流程。
     */
    override fun showInterstitialIfReady(scene: AdScene, onClosed: () -> Unit): Boolean {
        // Every refusal calls onClosed before returning false, so the caller can always continue
        // its flow from onClosed.
        if (!privacyGranted || !_sdkReady || memoryConstrained) { onClosed(); return false }
        // "interstitial" is one key shared by all scenes, separate from the per-scene preload
        // keys. Only one interstitial can be on screen at a time, while preloads still run.
        if (busyActive("interstitial")) { onClosed(); return false }
        val activity = currentActivity ?: run { onClosed(); return false }
        // Checks the Activity state itself, because currentActivity is only cleared on destroy and
        // can be finishing earlier than that.
        if (activity.isFinishing || activity.isDestroyed) { onClosed(); return false }
        val posId = GroMoreAdConfig.codeIdOf(scene)
        // The mock show claims no busy key, so overlapping mock interstitials are not blocked.
        if (isMockMode) {
            Log.i(TAG, "插屏(Mock) 展示 scene=$scene")
            MockAdEngine.showInterstitial(
                { track(AdEvent.SHOW, scene) },
                {
                    track(AdEvent.CLOSE, scene)
                    Log.i(TAG, "插屏(Mock) 关闭")
                    onClosed()
                }
            )
            return true
        }
        // Taking the instance out of the cache guarantees it is shown at most once, even if the
        // show below throws.
        val ad = cachedInterstitials.remove(posId) ?: run {
            Log.i(TAG, "插屏未就绪，静默跳过 scene=$scene code=$posId")
            track(AdEvent.SKIP_NOT_READY, scene)
            // A miss triggers a preload, so a later call for this scene may find an instance.
            preloadInterstitial(scene) // 为下一轮预加载
            onClosed()
            return false
        }
        return runCatching {
            // Held from the show until close, so a second interstitial is refused meanwhile.
            tryAcquire("interstitial")
            // The listener is attached before showFullScreenVideoAd, so onAdClose can release the
            // shared key and continue the caller's flow.
            ad.setFullScreenVideoAdInteractionListener(object : TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
                override fun onAdShow() {
                    Log.i(TAG, "插屏已展示 scene=$scene")
                    track(AdEvent.SHOW, scene)
                }
                override fun onAdVideoBarClick() { track(AdEvent.CLICK, scene) }
                override fun onAdClose() {
                    Log.i(TAG, "插屏关闭 scene=$scene")
                    track(AdEvent.CLOSE, scene)
                    // The shared key is released before the next preload. That preload uses its
                    // own per-scene key, so the order only matters for the next show.
                    release("interstitial")
                    preloadInterstitial(scene) // 预加载下一轮
                    onClosed()
                }
                override fun onVideoComplete() {}
                override fun onSkippedVideo() {}
            })
            ad.showFullScreenVideoAd(activity)
            true
        }.getOrElse {
            Log.e(TAG, "插屏展示异常（静默）scene=$scene", it)
            release("interstitial")
            onClosed()
            false
        }
    }

    /** 预加载插屏。幂等，失败静默退避重试。 */
    override fun preloadInterstitial(scene: AdScene) {
        // Mirrors preloadReward, using "interstitial_<scene>" keys and the interstitial cache.
        if (isMockMode) return
        if (!canPreload("interstitial", scene)) return
        // 无界面时不预加载，并释放并发标记
        val activity = currentActivity ?: run { release("interstitial_${scene.name}"); return }
        val posId = GroMoreAdConfig.codeIdOf(scene)
        runCatching {
            val ttAdNative = TTAdSdk.getAdManager().createAdNative(activity)
            ttAdNative.loadFullScreenVideoAd(
                AdSlot.Builder().setCodeId(posId).setSupportDeepLink(true).build(),
                object : TTAdNative.FullScreenVideoAdListener {
                    // As with reward preloads, only the cached callback or an error releases the
                    // key.
                    override fun onFullScreenVideoAdLoad(ad: TTFullScreenVideoAd) { cachedInterstitials[posId] = ad }
                    override fun onFullScreenVideoCached() {}
                    override fun onFullScreenVideoCached(ad: TTFullScreenVideoAd) {
                        cachedInterstitials[posId] = ad
                        Log.i(TAG, "插屏预加载完成 scene=$scene")
                        track(AdEvent.LOAD_SUCCESS, scene, extra = mapOf("preload" to true))
                        // Uses the same "interstitial_<scene>" policy key that onAdLoadFailed
                        // raises, so success here resets the backoff built up by preload failures.
                        retryPolicies.getOrPut("interstitial_${scene.name}") { AdRetryPolicy() }.onSuccess() // 退避复位
                        release("interstitial_${scene.name}")
                    }
                    override fun onError(code: Int, msg: String?) {
                        Log.w(TAG, "插屏预加载失败 scene=$scene code=$code msg=$msg（静默+退避重试）")
                        onAdLoadFailed("interstitial_preload", scene, code)
                        release("interstitial_${scene.name}")
                    }
                }
            )
        }.onFailure {
            Log.e(TAG, "插屏预加载异常 scene=$scene", it)
            release("interstitial_${scene.name}")
        }
    }

    /**
     * canRequest claims "banner_<scene>", so a second loadBanner for the same scene returns null
     * until the first callback releases the key.
     */
    override fun loadBanner(activity: Activity, scene: AdScene, widthDp: Int, onReady: (View?) -> Unit) {
        if (!canRequest("banner", scene)) {
            onReady(null)
            return
        }
        val posId = GroMoreAdConfig.codeIdOf(scene)
        Log.i(TAG, "loadBanner scene=$scene code=$posId width=${widthDp}dp mock=$isMockMode")
        // Mock：离线占位 View，无 SDK 调用
        if (isMockMode) {
            // The key is released before the mock load, because the mock path has no SDK callback
            // that would release it.
            release("banner_${scene.name}")
            MockAdEngine.loadBanner(activity, widthDp, onReady)
            return
        }
        runCatching {
            // 高度传 0，由模板自适应
            val adSlot = AdSlot.Builder()
                .setCodeId(posId)
                .setExpressViewAcceptedSize(widthDp.toFloat(), 0f)
                .setSupportDeepLink(true)
                .build()
            // The Activity passed in is used rather than currentActivity, so the banner binds to
            // the caller's screen.
            TTAdSdk.getAdManager().createAdNative(activity).loadBannerExpressAd(
                adSlot,
                object : TTAdNative.NativeExpressAdListener {
                    override fun onError(code: Int, msg: String?) {
                        Log.w(TAG, "Banner 加载失败 scene=$scene code=$code msg=$msg")
                        onAdLoadFailed("banner", scene, code)
                        release("banner_${scene.name}")
                        onReady(null)
                    }

                    // Only the first ad of the list is used, and the rest are ignored.
                    override fun onNativeExpressAdLoad(ads: List<TTNativeExpressAd>?) {
                        // getExpressAdView 可能抛异常，静默处理
                        val adView = runCatching { ads?.firstOrNull()?.expressAdView }
                            .onFailure { Log.e(TAG, "Banner 渲染异常 scene=$scene", it) }
                            .getOrNull()
                        // 回调（成功/失败）内都释放并发标记，防连续触发卡死
                        release("banner_${scene.name}")
                        // The key is released whether or not a view was produced, so a failed
                        // render does not lock the scene.
                        Log.i(TAG, "Banner 加载回调 scene=$scene ads=${ads?.size ?: 0} view=${if (adView != null) "ok" else "null"}")
                        if (adView != null) {
                            val ad = ads?.firstOrNull()
                            // The listener is attached only when a view exists. Show and click
                            // tracking therefore happen only for banners that reach the caller.
                            ad?.setExpressInteractionListener(object : TTNativeExpressAd.ExpressAdInteractionListener {
                                override fun onAdClicked(view: View?, type: Int) { track(AdEvent.CLICK, scene) }
                                override fun onAdShow(view: View?, type: Int) { track(AdEvent.SHOW, scene) }
                                override fun onRenderSuccess(view: View?, width: Float, height: Float) {}
                                override fun onRenderFail(view: View?, msg: String?, code: Int) {
                                    Log.w(TAG, "Banner 渲染失败 scene=$scene code=$code")
                                }
                            })
                            // Success is posted to the main looper. The null result below and the
                            // error path call onReady directly on whatever thread delivered the
                            // callback.
                            mainHandler.post { onReady(adView) }
                        } else {
                            onReady(null)
                        }
                    }
                }
            )
        }.onFailure { e ->
            Log.e(TAG, "Banner 加载异常 scene=$scene", e)
            release("banner_${scene.name}")
            onReady(null)
        }
    }

    /**
     * Asks loadFeed for a single ad and wraps the first one. An empty result or a null view is
     * reported as null.
     */
    override fun loadFeedView(context: Context, scene: GroMoreAdConfig.AdScene, onReady: (AdFeedView?) -> Unit) {
        // 仅取第一条
        loadFeed(context, scene, 1) { ads ->
            val ad = ads.firstOrNull()
            if (ad == null) {
                onReady(null)
                return@loadFeed
            }
            val view = runCatching {
                // Express ads prefer their express view and fall back to getAdView. Any other
                // TTNativeAd uses getAdView directly.
                if (ad is TTNativeExpressAd) ad.expressAdView ?: ad.getAdView() else ad.getAdView()
            }.getOrElse {
                Log.e(TAG, "信息流渲染异常 scene=$scene", it); null
            }
            if (view == null) {
                onReady(null)
            } else {
                // destroy：loadFeed 内部不缓存 ad，调用方按需销毁
                onReady(AdFeedView(view) { runCatching { (ad as? TTNativeExpressAd)?.destroy() } })
            }
        }
    }

    /**
     * The count goes straight into setAdCount. The result is always a list, and refusals or errors
     * deliver an empty one instead of null.
     */
    fun loadFeed(context: Context, scene: AdScene, count: Int, onReady: (List<TTNativeAd>) -> Unit) {
        if (!canRequest("feed", scene)) {
            onReady(emptyList())
            return
        }
        val posId = GroMoreAdConfig.codeIdOf(scene)
        Log.i(TAG, "loadFeed scene=$scene code=$posId count=$count mock=$isMockMode")
        // Mock：无真 SDK 调用，释放并发标记后回调空列表
        if (isMockMode) {
            // Mock mode always ends with an empty list, whatever count was asked for.
            release("feed_${scene.name}")
            MockAdEngine.loadFeed(context, count) { onReady(emptyList()) }
            return
        }
        // 回调前先释放并发标记（onReady 可能同步触发下一次加载）
        runCatching {
            val adSlot = AdSlot.Builder()
                .setCodeId(posId)
                .setSupportDeepLink(true)
                .setAdCount(count)
                .build()
            TTAdSdk.getAdManager().createAdNative(context).loadFeedAd(
                adSlot,
                object : TTAdNative.FeedAdListener {
                    override fun onError(code: Int, msg: String?) {
                        Log.w(TAG, "信息流加载失败 scene=$scene code=$code msg=$msg")
                        onAdLoadFailed("feed", scene, code)
                        release("feed_${scene.name}")
                        onReady(emptyList())
                    }

                    override fun onFeedAdLoad(ads: List<TTFeedAd>?) {
                        // A null list from the SDK is treated as empty, and tracking still records
                        // a success with count 0.
                        val list = ads ?: emptyList()
                        track(AdEvent.LOAD_SUCCESS, scene, extra = mapOf("count" to list.size))
                        release("feed_${scene.name}")
                        // A successful list is posted to the main looper, while the refusal and
                        // error paths call onReady directly.
                        mainHandler.post { onReady(list) }
                    }
                }
            )
        }.onFailure { e ->
            Log.e(TAG, "信息流加载异常 scene=$scene", e)
            release("feed_${scene.name}")
            onReady(emptyList())
        }
    }

    // ===== 并发护栏 / 退避 =====

    private fun canRequest(kind: String, scene: AdScene): Boolean {
        // Consent and readiness are checked before any key is touched, so a refused call leaves
        // busy unchanged.
        if (!privacyGranted) { Log.i(TAG, "$scene 被拒：隐私未同意（红线）"); return false }
        if (!_sdkReady) { Log.i(TAG, "$scene 被拒：SDK 未就绪（未初始化/初始化失败/AppId 未配置）"); return false }
        val key = "${kind}_${scene.name}"
        // busyActive is only a fast exit. The compareAndSet in tryAcquire is what decides, so of
        // two racing callers only one gets true.
        if (busyActive(key)) return false
        return tryAcquire(key)
    }

    /**
     * Unlike canRequest, this gate also refuses while memory is constrained, and it refuses
     * without logging.
     */
    private fun canPreload(kind: String, scene: AdScene): Boolean {
        if (!privacyGranted || !_sdkReady || memoryConstrained) return false
        val key = "${kind}_${scene.name}"
        if (busyActive(key)) return false
        return tryAcquire(key)
    }

    /**
     * A key that has never been claimed counts as free.
     */
    private fun busyActive(key: String): Boolean = busy[key]?.get() == true

    private fun tryAcquire(key: String): Boolean {
        // Two callers racing on a new key end up sharing one flag, and the compareAndSet lets
        // exactly one of them win.
        val flag = busy.getOrPut(key) { AtomicBoolean(false) }
        return flag.compareAndSet(false, true)
    }

    /**
     * Releasing a key that was never claimed, or that was dropped by releaseCachedAds, does
     * nothing.
     */
    private fun release(key: String) { busy[key]?.set(false) }

    private fun rewardPolicy(scene: AdScene): AdRetryPolicy =
        retryPolicies.getOrPut("reward_${scene.name}") { AdRetryPolicy() }

    /** 加载失败：记 LOAD_FAIL + 预加载走退避重试。 */
    private fun onAdLoadFailed(kind: String, scene: AdScene, code: Int) {
        // Every failure is tracked. For example, "reward_preload" and "reward" both map to the
        // "reward_<scene>" policy, so a failed show also lengthens the next preload's backoff.
        track(AdEvent.LOAD_FAIL, scene, code)
        val isPreload = kind.endsWith("_preload")
        val rawKind = if (isPreload) kind.removeSuffix("_preload") else kind
        val policy = retryPolicies.getOrPut("${rawKind}_${scene.name}") { AdRetryPolicy() }
        val backoff = policy.onFailure()
        // Only preload failures schedule a retry, and only when the policy returns a positive
        // delay. A delay of 0 or less stops retrying until something else triggers a preload.
        if (isPreload && backoff > 0) {
            mainHandler.postDelayed({ retryPreload(rawKind, scene) }, backoff)
        }
    }

    /**
     * Any kind other than reward or interstitial is ignored, so banner and feed failures never
     * lead to retries here.
     */
    private fun retryPreload(kind: String, scene: AdScene) {
        Log.i(TAG, "退避重试预加载 kind=$kind scene=$scene")
        when (kind) {
            "reward" -> preloadReward(scene)
            "interstitial" -> preloadInterstitial(scene)
        }
    }

    // ===== 工具 / 内存释放 =====

    /** 看门狗触发时把游戏界面拉回前台。 */
    private fun bringGameToFront(activity: Activity) {
        // REORDER_TO_FRONT with SINGLE_TOP brings the existing game Activity forward instead of
        // creating a new one. Any failure is only logged.
        runCatching {
            val intent = Intent(activity, activity.javaClass).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        or Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
            }
            activity.startActivity(intent)
        }.onFailure { Log.w(TAG, "看门狗拉回前台失败", it) }
    }

    /**
     * Clears cached instance references without calling any SDK destroy. Clearing busy also frees
     * the shared "interstitial" key, even while an interstitial is on screen.
     */
    private fun releaseCachedAds() {
        cachedReward.clear()
        cachedInterstitials.clear()
        busy.clear()
    }

    /**
     * 当前激励播放期的看门狗句柄（由 [playReward] 创建并登记）。null = 当前没有待命的激励。
     */
    private var activeRewardWatchdog: Runnable? = null

    /**
     * Toast failures, for example when the Activity is finishing, are logged and never reach the
     * ad flow.
     */
    private fun toast(activity: Activity, msg: String) {
        runCatching { Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show() }
            .onFailure { Log.e(TAG, "toast 异常", it) }
    }

    /** 埋点：任何异常静默，绝不影响广告/游戏。 */
    private fun track(event: AdEvent, scene: AdScene, errCode: Int? = null, extra: Map<String, Any> = emptyMap()) {
        // The mock flag is appended last, so a "mock" entry in extra is always overwritten with
        // the current mode.
        runCatching {
            tracker.track(event, scene.name, errCode, extra + ("mock" to isMockMode))
        }.onFailure { Log.e(TAG, "埋点异常", it) }
    }
}
