/*
 * Rejects clicks that arrive within cooldownMillis of the last accepted click.
 */
package cn.valviren.bizhichongyuan.core.ads

import cn.valviren.bizhichongyuan.core.puzzle.MonotonicClock

/**
 * 激励按钮点击节流（默认 200ms），防止连点重复触发。
 *
 * 用 [MonotonicClock] 计时。
 */
class RewardButtonThrottle(
    private val clock: MonotonicClock,
    private val cooldownMillis: Long = 200L,
) {
    private var lastClickAt: Long = -1L

    /** 返回是否允许本次点击（在 cooldown 内返回 false）。 */
    fun tryConsume(): Boolean {
        val now = clock.nowMillis()
        val last = lastClickAt
        // -1 marks that no click has happened yet, and a rejected click keeps lastClickAt, so
        // after clicks at 1000 and 1150 a click at 1200 is allowed.
        if (last >= 0L && now - last < cooldownMillis) return false
        lastClickAt = now
        return true
    }
}
