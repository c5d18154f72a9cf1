package cn.valviren.bizhichongyuan.core.anim

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/**
 * 流动动画的纯数学。给定已用时长与速度，求平铺贴图当前的 X 水平偏移，以及按周期调制的不透明度与缩放。
 * 时间按周期 [CYCLE_MS] 取模循环，速度决定一圈走多少 tile；空 tile 退化为 0（静止）。
 */
object FlowMath {

    /** 一个完整流动周期 = 1 分钟。 */
    const val CYCLE_MS = 60_000f

    /**
     * 求时刻 [elapsedMs] 下平铺贴图的 X 水平偏移，落在 `[0, tileSize)`。
     * 速度以 tile 尺寸为倍率：速度 1 时一个周期内向前走满一个 tile；速度 0 静止。
     */
    fun wrapOffset(elapsedMs: Long, speed: Float, tileSize: Float): Float {
        if (tileSize <= 0f) return 0f
        // Example: 90_000 ms gives 30_000 / 60_000 = 0.5. The +1, %1 folds negative times into
        // [0,1), so -15_000 gives 0.75.
        val t = ((elapsedMs % CYCLE_MS.toLong()) / CYCLE_MS + 1f) % 1f // 归一化到 [0,1)
        // The second modulo keeps reverse speeds in range: speed -1, t 0.25, tile 256 gives -64,
        // which becomes 192.
        return ((t * speed * tileSize) % tileSize + tileSize) % tileSize
    }

    /**
     * 求时刻 [elapsedMs] 下叠加层的不透明度，按周期循环。
     * 公式 alpha = clamp(base + amp * sin(2π·t), 0, 1)（t ∈ [0,1)、CYCLE_MS 周期）；amp=0
     * 退化为常量 base（同样限制在 [0,1]）。
     */
    fun alphaAt(elapsedMs: Long, base: Float, amp: Float): Float {
        // A zero amplitude skips the sine but still clamps base.
        if (amp == 0f) return base.coerceIn(0f, 1f)
        val t = ((elapsedMs % CYCLE_MS.toLong()) / CYCLE_MS + 1f) % 1f
        return (base + amp * sin(t * 2f * PI.toFloat())).coerceIn(0f, 1f)
    }

    /**
     * 求时刻 [elapsedMs] 下缩放值，按周期循环。
     * 公式 scale = baseScale + ampScale * sin(2π·t)；ampScale=0 退化为常量 baseScale。
     */
    fun scaleAt(elapsedMs: Long, baseScale: Float, ampScale: Float): Float {
        if (ampScale == 0f) return baseScale
        val t = ((elapsedMs % CYCLE_MS.toLong()) / CYCLE_MS + 1f) % 1f
        // Unlike alpha, scale is not clamped, so it goes negative when ampScale exceeds baseScale.
        return baseScale + ampScale * sin(t * 2f * PI.toFloat())
    }

    /**
     * 一个轮询周期内的平铺偏移量：
     * delta = |wrapOffset(intervalMs) - wrapOffset(0)|。
     * 纯函数、与 SDK 无关，UT 可直接验证。
     */
    fun deltaPerTick(intervalMs: Long, speed: Float, tileSize: Float): Float =
        abs(wrapOffset(intervalMs, speed, tileSize) - wrapOffset(0L, speed, tileSize))
}
