/*
 * A single facade that forwards every AdEngine call to one engine, looked up again on each access.
 * The engine is the override when one is set, else YLHAdManager or GroMoreAdManager depending on
 * provider. hasSlot and slotIdOf read the same provider to pick the matching config. The first
 * access to the object logs the chosen engine and a per-scene slot inventory.
 */
package cn.valviren.bizhichongyuan.ads

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import cn.valviren.bizhichongyuan.ads.GroMoreAdConfig.AdScene

/**
 * 广告门面：业务侧唯一可见入口。按 [provider] 委托给对应引擎，
 * 业务只认本类与 [AdScene]，不感知渠道。各方法契约见 [AdEngine]。
 */
object AdManager : AdEngine {

    private const val TAG = "BZCY_AD"
    @Volatile private var engineOverride: AdEngine? = null

    /**
     * Not cached, so a changed override applies from the next forwarded call. Because provider is
     * fixed at "GROMORE", this yields GroMoreAdManager whenever no override is set.
     */
    private val engine: AdEngine
        get() = engineOverride ?: if (provider.equals("YLH", ignoreCase = true)) {
                YLHAdManager
            } else {
                GroMoreAdManager
            }

    /** 当前激活的广告渠道（"YLH" | "GROMORE"）。 */
    val provider: String get() = "GROMORE"

    /** 该场景是否已配置广告位。 */
    fun hasSlot(scene: AdScene): Boolean = slotIdOf(scene) != null

    /**
     * 当前渠道的广告位标识：YLH 使用 posId，GroMore 使用代码位 ID。
     * 未配置或为空白时返回 null。
     */
    fun slotIdOf(scene: AdScene): String? =
        if (provider.equals("YLH", ignoreCase = true)) {
            // The YLH lookup may return null, and blank IDs become null as well, so hasSlot treats
            // both as unconfigured.
            YLHAdConfig.posIdOf(scene)?.takeIf { it.isNotBlank() }
        } else {
            // codeIdOf returns a non-null String, so only a blank ID gives null here.
            GroMoreAdConfig.codeIdOf(scene).takeIf { it.isNotBlank() }
        }

    /** 打一行广告位清单与缺位总数。 */
    private fun logSlotInventory() {
        val all = AdScene.values().toList()
        // For example, with eight scenes and one blank ID the log shows 缺位=1/8 and prints that
        // scene as MISSING.
        val missing = all.filterNot { hasSlot(it) }
        val dump = all.joinToString(" ") { "$it=${slotIdOf(it) ?: "MISSING"}" }
        Log.i(TAG, "广告位清单 provider=$provider 缺位=${missing.size}/${all.size} [$dump]")
    }

    /**
     * Runs once, when the object is first touched, before the triggering call is forwarded.
     */
    init {
        Log.i(TAG, "广告门面启动：provider=$provider → ${engine.javaClass.simpleName}")
        logSlotInventory()
    }

    override val sdkReady: Boolean get() = engine.sdkReady

    override fun init(context: Context, granted: Boolean) = engine.init(context, granted)
    override fun onActivityResumed(activity: Activity) = engine.onActivityResumed(activity)
    override fun onActivityDestroyed(activity: Activity) = engine.onActivityDestroyed(activity)
    override fun onTrimMemory(level: Int) = engine.onTrimMemory(level)
    override fun showReward(activity: Activity, scene: AdScene, onGranted: () -> Unit, onClosed: () -> Unit) =
        engine.showReward(activity, scene, onGranted, onClosed)
    override fun preloadReward(scene: AdScene) = engine.preloadReward(scene)
    override fun showInterstitialIfReady(scene: AdScene, onClosed: () -> Unit): Boolean =
        engine.showInterstitialIfReady(scene, onClosed)
    override fun preloadInterstitial(scene: AdScene) = engine.preloadInterstitial(scene)
    override fun loadBanner(activity: Activity, scene: AdScene, widthDp: Int, onReady: (View?) -> Unit) =
        engine.loadBanner(activity, scene, widthDp, onReady)
    override fun loadFeedView(context: Context, scene: AdScene, onReady: (AdFeedView?) -> Unit) =
        engine.loadFeedView(context, scene, onReady)
}
