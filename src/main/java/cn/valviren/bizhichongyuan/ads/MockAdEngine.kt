/*
 * Simulates an ad SDK without any network: each call launches a coroutine on a shared main-thread
 * scope, waits fixed delays, then invokes the caller's callbacks in the order a real ad would fire
 * them. The reward, interstitial and banner paths catch any Throwable, including the cancellation
 * that destroy() triggers, and then report failure through their close or ready callback.
 */
package cn.valviren.bizhichongyuan.ads

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 模拟广告引擎：按固定延时依次触发各广告回调，
 * 用于验证"广告场景 → 激励/收益"的完整流程与代码接入形态。
 */
object MockAdEngine {

    private const val TAG = "BZCY_AD"
    private const val MOCK_DELAY_MS = 1200L

    /**
     * SupervisorJob keeps one failing ad coroutine from cancelling the others, and Main.immediate
     * runs every callback on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun showReward(
        scene: GroMoreAdConfig.AdScene,
        onShow: () -> Unit,
        onClick: () -> Unit,
        onReward: () -> Unit,
        onClose: (Boolean) -> Unit,
    ) {
        Log.i(TAG, "Mock 激励开始 scene=$scene")
        // Timeline from the call: show at 1200 ms, click at 1800 ms, reward at 2400 ms,
        // close(true) at 2800 ms.
        scope.launch {
            try {
                delay(MOCK_DELAY_MS); onShow()
                delay(MOCK_DELAY_MS / 2); onClick()
                delay(MOCK_DELAY_MS / 2); onReward()
                delay(MOCK_DELAY_MS / 3); onClose(true)
            } catch (e: Throwable) {
                Log.e(TAG, "Mock 激励异常", e)
                // Also reached when destroy() cancels the scope mid-sequence, because the
                // cancellation thrown by delay is a Throwable, so a pending reward ends with
                // onClose(false).
                onClose(false)
            }
        }
    }

    fun showInterstitial(onShow: () -> Unit, onClose: () -> Unit) {
        scope.launch {
            try {
                delay(MOCK_DELAY_MS); onShow()
                // Closes 800 ms after showing, which is 2000 ms after the call.
                delay(MOCK_DELAY_MS * 2 / 3); onClose()
            } catch (e: Throwable) {
                Log.e(TAG, "Mock 插屏异常", e); onClose()
            }
        }
    }

    fun loadBanner(activity: Activity, widthDp: Int, onReady: (View?) -> Unit) {
        scope.launch {
            try {
                delay(500L)
                val density = activity.resources.displayMetrics.density
                val wrap = FrameLayout(activity)
                val tv = TextView(activity).apply {
                    text = "Mock Banner（广告位联调占位）"
                    setTextColor(Color.WHITE)
                    setBackgroundColor(Color.parseColor("#3A5A6A"))
                    gravity = Gravity.CENTER; textSize = 13f
                }
                wrap.addView(tv, FrameLayout.LayoutParams(
                    (widthDp * density).toInt(), (widthDp * density * 0.16f).toInt().coerceAtLeast(60)))
                wrap.tag = "mock_banner"
                onReady(wrap)
            } catch (e: Throwable) {
                Log.e(TAG, "Mock Banner 异常", e); onReady(null)
            }
        }
    }

    fun loadFeed(context: Context, count: Int, onReady: (List<Any>) -> Unit) {
        // Always delivers an empty list after 300 ms.
        scope.launch { delay(MOCK_DELAY_MS / 4); onReady(emptyList()) }
    }

    fun destroy() {
        scope.cancel()
    }
}
