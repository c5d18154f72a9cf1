/*
 * Declares a looping frame sequence that callers index by frame number.
 */
package cn.valviren.bizhichongyuan.core.anim

import android.graphics.Bitmap

/**
 * 帧源：可循环播放的关键帧序列。
 */
interface FrameSource {
    val frames: Int
    fun frame(index: Int): Bitmap?
    /** 提前同步就绪；默认空实现。 */
    fun preload() {}
}
