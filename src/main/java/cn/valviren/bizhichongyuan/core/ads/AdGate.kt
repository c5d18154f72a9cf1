/*
 * Decides whether an interstitial may show and derives the next AdState for each ad or round
 * event, using only the injected clocks and random source. AdState is immutable, so every mutator
 * returns a copy, and the caller must keep and persist that copy (AdPrefs stores it). A typical
 * cycle calls shouldShowInterstitial, then onShown after the ad is displayed, while onRoundWon and
 * onRoundBroken track the win streak. Cooldown, session and free-window times come from
 * MonotonicClock, but the daily reset uses wallClock, so the two kinds of timestamp must not be
 * mixed.
 */
package cn.valviren.bizhichongyuan.core.ads

import cn.valviren.bizhichongyuan.core.puzzle.MonotonicClock
import kotlin.random.Random

/**
 * 广告插屏门控。纯逻辑、不依赖 Android。
 *
 * 插屏触发需全部满足：
 * 1. 功能开关 `interstitialEnable=true`
 * 2. 非子模式（`policy.childMode`；子模式 = 不弹插屏）
 * 3. 当前不在 gameplay——由调用方传入
 * 4. 未处于免插屏期（[grantFreeInterstitial]）
 * 5. `continuousWins >= needContinuousWin`（连续 N 关成功）
 * 6. `coolSeconds` 秒内未展示过
 * 7. 每 30 分钟 ≤ `maxPerSession`
 * 8. 每天 ≤ `maxPerDay`
 * 9. 概率命中 `probability`
 *
 * 时钟：冷却与每30分钟会话用 [MonotonicClock]；
 * 每日归零用 [wallClock]（UTC 日号）。
 *
 * 免插屏：[grantFreeInterstitial] 写入免插屏截止时刻，截止前跳过插屏。
 */
class AdGate(
    private val clock: MonotonicClock,
    private val random: Random = Random.Default,
    /** 墙钟（毫秒，UTC 起算），用于"每天"归零。测试可注入固定值。 */
    private val wallClock: () -> Long = { System.currentTimeMillis() },
) {
    data class AdPolicy(
        val interstitialEnable: Boolean = true,
        val needContinuousWin: Int = 3,
        val probability: Float = 0.30f,
        val coolSeconds: Int = 120,
        val maxPerSession: Int = 2,
        val maxPerDay: Int = 5,
        /** 子模式 = 不弹插屏。 */
        val childMode: Boolean = false,
    )

    // The millis fields hold MonotonicClock readings, while dayEpochDay is a wall-clock UTC day
    // number.
    data class AdState(
        val freeInterstitialUntilMillis: Long = 0L,
        val continuousWins: Int = 0,
        val lastShownAtMillis: Long = 0L,
        val sessionShown: Int = 0,
        val sessionStartMillis: Long = 0L,
        /** 每日已弹插屏次数。 */
        val dayShown: Int = 0,
        /** 当日 UTC 日号（day-epoch）。 */
        val dayEpochDay: Long = 0L,
    )

    /**
     * inGameplay 由调用方传入。
     * 顺序：开关 → 子模式 → 非gameplay → 免插屏 → 连胜数 → 冷却 → 会话 → 每日 → 概率。
     */
    fun shouldShowInterstitial(policy: AdPolicy, state: AdState, inGameplay: Boolean): Boolean {
        /**
         * The cheap flag checks come first, and the random draw at the end is reached only when
         * every earlier rule passes.
         */
        if (!policy.interstitialEnable) return false
        if (policy.childMode) return false
        if (inGameplay) return false
        val now = clock.nowMillis()
        if (now < state.freeInterstitialUntilMillis) return false
        if (state.continuousWins < policy.needContinuousWin) return false
        /**
         * Long multiplication avoids Int overflow: with coolSeconds 120, a show at 10,000 blocks
         * the ad until now reaches 130,000.
         */
        if (now - state.lastShownAtMillis < policy.coolSeconds * 1000L) return false
        /**
         * An expired session or day count reads as 0 here without changing state, and onShown
         * applies the real reset.
         */
        val sessionShownNow = sessionShownNow(state, now)
        if (sessionShownNow >= policy.maxPerSession) return false
        if (dayShownNow(state) >= policy.maxPerDay) return false
        /**
         * nextFloat is in [0, 1), so a probability of 0.30 passes about 30% of the time, 0 never
         * passes and 1.0 always passes.
         */
        return random.nextFloat() < policy.probability
    }

    /** 会话窗口 30 分钟；超出窗口视为新会话。 */
    private fun sessionShownNow(state: AdState, now: Long): Int {
        val sessionElapsed = now - state.sessionStartMillis
        // The boundary is inclusive: with start 0, a now of 1,800,000 already counts as a new
        // session.
        return if (sessionElapsed >= SESSION_WINDOW_MS) 0 else state.sessionShown
    }

    /** 每日计数：跨日归零。 */
    private fun dayShownNow(state: AdState): Int {
        // Integer division by 86,400,000 ms gives the UTC day number, so the count resets at UTC
        // midnight, not at local midnight.
        val day = wallClock() / DAY_MS
        return if (state.dayEpochDay == day) state.dayShown else 0
    }

    /** 记录展示：更新冷却、会话、当日计数。 */
    fun onShown(state: AdState): AdState {
        val now = clock.nowMillis()
        val sessionElapsed = now - state.sessionStartMillis
        // This uses the same boundary as sessionShownNow, so a session the gate saw as expired
        // restarts here at now with a count of 1, and continuousWins is left unchanged.
        val sameSession = sessionElapsed < SESSION_WINDOW_MS
        val day = wallClock() / DAY_MS
        val sameDay = state.dayEpochDay == day
        return state.copy(
            lastShownAtMillis = now,
            sessionShown = if (sameSession) state.sessionShown + 1 else 1,
            sessionStartMillis = if (sameSession) state.sessionStartMillis else now,
            dayShown = if (sameDay) state.dayShown + 1 else 1,
            dayEpochDay = day,
        )
    }

    /** 连续胜利计数 +1。 */
    fun onRoundWon(state: AdState): AdState = state.copy(continuousWins = state.continuousWins + 1)

    /** 连胜中断 → 连续胜利清零。 */
    fun onRoundBroken(state: AdState): AdState = state.copy(continuousWins = 0)

    /** 从现在起 [durationMillis] 内不弹插屏（默认 1 小时）。 */
    fun grantFreeInterstitial(state: AdState, durationMillis: Long = FREE_INTERSTITIAL_MS): AdState =
        state.copy(freeInterstitialUntilMillis = clock.nowMillis() + durationMillis)

    /** 插屏免广告激活中。 */
    fun isFreeInterstitialActive(state: AdState): Boolean =
        clock.nowMillis() < state.freeInterstitialUntilMillis

    companion object {
        /** 会话窗口（30 分钟）。 */
        const val SESSION_WINDOW_MS = 30L * 60L * 1000L

        /** 默认免插屏时长（1 小时）。 */
        const val FREE_INTERSTITIAL_MS = 60L * 60L * 1000L

        private const val DAY_MS = 24L * 60L * 60L * 1000L
    }
}
