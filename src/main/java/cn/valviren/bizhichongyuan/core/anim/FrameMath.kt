/*
 * Holds the timing and frame-index arithmetic used by the animation code.
 */
package cn.valviren.bizhichongyuan.core.anim

/** 纯逻辑的帧动画数学，不依赖 Android。 */
object FrameMath {

    /** 默认流畅度。 */
    const val FPS_NORMAL = 15
    const val FPS_POWER_SAVE = 8

    /**
     * At 15 fps integer division gives 66 ms. Any fps outside 1..60 throws.
     */
    fun intervalMs(fps: Int): Int {
        require(fps in 1..60) { "fps 超出合理范围: $fps" }
        return 1000 / fps
    }

    /**
     * 根据 tick 计算帧序号。支持负相位偏移。
     * 始终返回 [0, frames) 内的非负下标。
     */
    fun frameIndex(tick: Long, phase: Int, frames: Int): Int {
        require(frames > 0) { "frames 必须为正" }
        // Folds a negative phase into range: phase -1 with 30 frames gives base 29, so tick 0
        // shows frame 29.
        val base = ((phase % frames) + frames) % frames
        return (intmod(tick, frames.toLong()) + base).mod(frames)
    }

    private fun intmod(v: Long, m: Long): Int {
        val r = v % m
        return (if (r < 0) r + m else r).toInt()
    }
}
