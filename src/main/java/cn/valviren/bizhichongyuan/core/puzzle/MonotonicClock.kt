/*
 * Single-method millisecond time source; as a fun interface it accepts a lambda.
 */
package cn.valviren.bizhichongyuan.core.puzzle

/**
 * 单调时钟抽象，返回毫秒。
 */
fun interface MonotonicClock {
    fun nowMillis(): Long
}
