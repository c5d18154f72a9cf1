/*
 * Gives the engine milliseconds since boot, which keep counting through deep sleep.
 */
package cn.valviren.bizhichongyuan.core.puzzle

import android.os.SystemClock

/**
 * Android 单调时钟：[SystemClock.elapsedRealtime]，不受用户修改系统时间影响。
 */
object SystemMonotonicClock : MonotonicClock {
    override fun nowMillis(): Long = SystemClock.elapsedRealtime()
}
