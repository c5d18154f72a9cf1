package cn.valviren.bizhichongyuan.ui.shell

/**
 * 流动渐变背景图层规格（纯数据）。
 *
 * 一层的运动规格：平移速度，以及 alpha 与缩放的基准值和摇摆幅度，
 * 由 [FlowMath] 换算为每帧的偏移、alpha 与缩放。
 */
data class FlowLayer(
    /** 水平漂移速度。 */
    val speedX: Float,
    /** 垂直漂移速度。 */
    val speedY: Float,
    /** 基础 alpha。 */
    val baseAlpha: Float,
    /** alpha 摇摆幅度。 */
    val alphaAmp: Float,
    /** 基础缩放。 */
    val baseScale: Float,
    /** 缩放摇摆幅度。 */
    val scaleAmp: Float,
)
