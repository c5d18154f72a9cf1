package cn.valviren.bizhichongyuan.ads

import android.app.Activity
import android.content.Context
import android.view.View
import cn.valviren.bizhichongyuan.ads.GroMoreAdConfig.AdScene

/**
 * 广告引擎契约：初始化 + 激励 + 插屏 + 横幅 + 信息流。
 *
 * 业务/UI 层只认 [AdScene]，不感知具体渠道。
 */
interface AdEngine {

    /** SDK 是否已成功初始化并可用。 */
    val sdkReady: Boolean

    /** 初始化广告 SDK；[granted] 表示用户是否已同意隐私政策。 */
    fun init(context: Context, granted: Boolean)

    /** Activity 回到前台时通知引擎。 */
    fun onActivityResumed(activity: Activity)

    /** Activity 销毁时通知引擎，释放与其关联的广告资源。 */
    fun onActivityDestroyed(activity: Activity)

    /** 系统内存紧张时通知引擎。 */
    fun onTrimMemory(level: Int)

    // ---- 激励视频 ----

    /**
     * 展示某场景的激励视频。
     * @param onGranted 发放奖励时回调
     * @param onClosed 可选：激励流程结束时回调，默认空操作
     */
    fun showReward(activity: Activity, scene: AdScene, onGranted: () -> Unit, onClosed: () -> Unit = {})

    /** 预加载某场景的激励视频。 */
    fun preloadReward(scene: AdScene)

    // ---- 插屏 ----

    /** 若该场景插屏已就绪则展示；返回是否已展示。 */
    fun showInterstitialIfReady(scene: AdScene, onClosed: () -> Unit = {}): Boolean

    /** 预加载场景插屏广告。 */
    fun preloadInterstitial(scene: AdScene)

    // ---- 横幅 ----

    /** 加载横幅广告，就绪时通过 [onReady] 交出广告视图。 */
    fun loadBanner(activity: Activity, scene: AdScene, widthDp: Int, onReady: (View?) -> Unit)

    /** 加载信息流广告，就绪时通过 [onReady] 交出 [AdFeedView]。 */
    fun loadFeedView(context: Context, scene: AdScene, onReady: (AdFeedView?) -> Unit)
}
