/*
 * Pins the pure timing math used by frame animation: frame interval from fps, wrapped frame index,
 * an LRU frame cache, and the flow offset, alpha and scale curves. Out-of-range arguments are
 * expected to throw IllegalArgumentException.
 */
package cn.valviren.bizhichongyuan.core.anim

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class FrameMathTest {
    @Test
    fun intervalIsTruncatedAndFpsBoundedToOneThroughSixty() {
        // Each interval is 1000 / fps rounded down, so 60 fps gives 16 ms, not 16.67.
        assertEquals(listOf(1000, 66, 125, 16), listOf(1, FrameMath.FPS_NORMAL, FrameMath.FPS_POWER_SAVE, 60).map(FrameMath::intervalMs))
        for (bad in listOf(0, 61)) assertThrows(IllegalArgumentException::class.java) { FrameMath.intervalMs(bad) }
    }

    @Test
    fun frameIndexWrapsNegativeTicksAndPhases() {
        // The index is taken modulo the frame count into 0 until count, so -1 becomes 29 for 30
        // frames and -30 + 31 becomes 1.
        assertEquals(29, FrameMath.frameIndex(-1, 0, 30))
        assertEquals(29, FrameMath.frameIndex(0, -1, 30))
        assertEquals(1, FrameMath.frameIndex(-30, 31, 30))
        // -25 wraps to 5 modulo 30, which is why the expected value is written as (MAX % 30) + 5.
        assertEquals(((Long.MAX_VALUE % 30) + 5).toInt() % 30, FrameMath.frameIndex(Long.MAX_VALUE, -25, 30))
        assertThrows(IllegalArgumentException::class.java) { FrameMath.frameIndex(0, 0, 0) }
    }

    @Test
    fun lruEvictsLeastRecentlyUsedAndCountsHitsAndMisses() {
        val c = LruFrameCache<Int>(2)
        c.put(1, "a"); c.put(2, "b")
        c.get(1)
        // Reading key 1 made key 2 the least recently used, so adding 3 evicts 2.
        c.put(3, "c")
        assertNull(c.get(2))
        assertEquals("a", c.getOrPut(1) { "x" })
        // put does not count. get(1) hits, get(2) misses and getOrPut(1) hits, which gives 2 hits
        // and 1 miss.
        assertEquals(2 to 1, c.hitCount.toInt() to c.missCount.toInt())
        assertThrows(IllegalArgumentException::class.java) { LruFrameCache<Int>(0) }
    }

    @Test
    fun lruDoesNotCacheNullLoads() {
        val c = LruFrameCache<Int>(2)
        var calls = 0
        // A null load is returned but not stored, so the loader runs again on the next call.
        repeat(2) { assertNull(c.getOrPut(7) { calls++; null }) }
        assertEquals(2, calls)
        assertEquals(0, c.size())
    }

    @Test
    fun wrapOffsetStaysInTileForNegativeTimeAndReverseSpeed() {
        // Here the offset moves 64 px per 15,000 ms. So 90,000 ms is 384 px, which wraps to 128 in
        // a 256 px tile, and negative time or speed wraps -64 up to 192. A zero-size tile returns
        // 0.
        assertEquals(128f, FlowMath.wrapOffset(90_000, 1f, 256f), 1e-3f)
        assertEquals(192f, FlowMath.wrapOffset(-15_000, 1f, 256f), 1e-3f)
        assertEquals(192f, FlowMath.wrapOffset(15_000, -1f, 256f), 1e-3f)
        assertEquals(0f, FlowMath.wrapOffset(15_000, 1f, 0f), 0f)
        assertEquals(64f, FlowMath.deltaPerTick(15_000, 1f, 256f), 1e-3f)
    }

    @Test
    fun alphaIsClampedToUnitRangeButScaleIsNot() {
        // The values fit base plus amplitude times a 60 s sine. At 15 s, 0.9 + 0.5 clamps to 1; at
        // 45 s, 0.1 - 0.5 clamps to 0; at -45 s, 0.5 + 0.1 is 0.6. Scale at 45 s is 1 - 2 = -1 and
        // stays negative.
        assertEquals(1f, FlowMath.alphaAt(15_000, 0.9f, 0.5f), 0f)
        assertEquals(0f, FlowMath.alphaAt(45_000, 0.1f, 0.5f), 0f)
        assertEquals(1f, FlowMath.alphaAt(0, 1.5f, 0f), 0f)
        assertEquals(0.6f, FlowMath.alphaAt(-45_000, 0.5f, 0.1f), 1e-5f)
        assertEquals(-1f, FlowMath.scaleAt(45_000, 1f, 2f), 1e-5f)
    }
}
