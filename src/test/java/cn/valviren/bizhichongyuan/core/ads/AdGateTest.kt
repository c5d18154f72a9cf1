/*
 * Checks AdGate's interstitial decision and its state updates, using an injected monotonic clock,
 * wall clock and random source. The refusals tested are: a disabled policy, child mode, an in-game
 * call, a free-interstitial period, fewer than three straight wins, a 120 s cooldown, two shows
 * per session window and five per day. A counting Random shows that none of these refusals draws a
 * random number. A second class checks that AdState makes a round trip through AdPrefs.
 */
package cn.valviren.bizhichongyuan.core.ads

import androidx.test.core.app.ApplicationProvider
import cn.valviren.bizhichongyuan.core.ads.AdGate.AdPolicy
import cn.valviren.bizhichongyuan.core.ads.AdGate.AdState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.random.Random

class AdGateTest {
    private var now = 10_000_000L
    /**
     * The wall clock starts at exactly five days, which onShown records as day index 5.
     */
    private var wall = 5 * DAY
    private var bits = 0
    private var draws = 0
    /**
     * nextBits always returns the fixed bits and counts its calls, so a test can choose the draw
     * and check that no draw took place.
     */
    private val rng = object : Random() {
        override fun nextBits(bitCount: Int): Int { draws++; return bits }
    }
    private val gate = AdGate({ now }, rng, { wall })
    private val policy = AdPolicy(probability = 1f)
    private val ready = AdState(continuousWins = 3)
    private fun show(p: AdPolicy = policy, s: AdState = ready, inGame: Boolean = false) = gate.shouldShowInterstitial(p, s, inGame)

    @Test
    fun winsOpenTheGateAndAShowStartsTheCooldown() {
        var s = AdState()
        repeat(3) { s = gate.onRoundWon(s) }
        assertTrue(show(s = s))
        s = gate.onShown(s)
        // onShown stamps the show time, starts a fresh session and day count at 1, and keeps the
        // win streak.
        assertEquals(AdState(continuousWins = 3, lastShownAtMillis = now, sessionShown = 1, sessionStartMillis = now, dayShown = 1, dayEpochDay = 5), s)
        // 119,999 ms after the show is still inside the cooldown. At 120,000 ms the gate opens
        // again.
        now += 119_999
        assertFalse(show(s = s))
        now += 1
        assertTrue(show(s = s))
        assertFalse(show(s = gate.onRoundBroken(s)))
    }

    @Test
    fun eachRefusalComesBeforeTheRandomDraw() {
        val refusals = listOf(
            show(p = policy.copy(interstitialEnable = false)),
            show(p = policy.copy(childMode = true)),
            show(inGame = true),
            show(s = ready.copy(freeInterstitialUntilMillis = now + 1)),
            show(s = ready.copy(continuousWins = 2)),
            show(s = ready.copy(lastShownAtMillis = now - 119_999)),
            show(s = ready.copy(sessionShown = 2, sessionStartMillis = now - 1)),
            show(s = ready.copy(dayShown = 5, dayEpochDay = 5)),
        )
        assertEquals(List(8) { false }, refusals)
        // No refusal reached the random source.
        assertEquals(0, draws)
    }

    @Test
    fun sessionCountExpiresAfterThirtyMinutes() {
        // A session that started one ms short of SESSION_WINDOW_MS ago keeps the cap of 2 in
        // force. One ms later the window has passed, and onShown starts a new session at 1.
        val full = ready.copy(sessionShown = 2, sessionStartMillis = now - AdGate.SESSION_WINDOW_MS + 1)
        assertFalse(show(s = full))
        now += 1
        assertTrue(show(s = full))
        val next = gate.onShown(full)
        assertEquals(1, next.sessionShown)
        assertEquals(now, next.sessionStartMillis)
        assertEquals(2, gate.onShown(next).sessionShown)
    }

    @Test
    fun dayCountResetsOnTheNextUtcDay() {
        val full = ready.copy(dayShown = 5, dayEpochDay = 5)
        // One ms before the next day, the day cap still refuses and onShown keeps counting (5 to
        // 6). At exactly 6 * DAY the index becomes 6, the cap lifts and the count restarts at 1.
        wall = 6 * DAY - 1
        assertFalse(show(s = full))
        assertEquals(6, gate.onShown(full).dayShown)
        wall = 6 * DAY
        assertTrue(show(s = full))
        val next = gate.onShown(full)
        assertEquals(1 to 6L, next.dayShown to next.dayEpochDay)
    }

    @Test
    fun freeInterstitialPeriodEndsAtItsDeadline() {
        val s = gate.grantFreeInterstitial(ready)
        assertEquals(now + AdGate.FREE_INTERSTITIAL_MS, s.freeInterstitialUntilMillis)
        now += AdGate.FREE_INTERSTITIAL_MS - 1
        assertTrue(gate.isFreeInterstitialActive(s))
        assertFalse(show(s = s))
        now += 1
        assertFalse(gate.isFreeInterstitialActive(s))
        assertTrue(show(s = s))
    }

    @Test
    fun probabilityZeroNeverShowsAndOneAlwaysShows() {
        // A zero draw with probability 0 is refused.
        bits = 0
        assertFalse(show(p = policy.copy(probability = 0f)))
        // With all 24 bits set, nextFloat gives the highest draw just below 1. That draw passes
        // probability 1 but not 0.99.
        bits = (1 shl 24) - 1
        assertTrue(show(p = policy.copy(probability = 1f)))
        assertFalse(show(p = policy.copy(probability = 0.99f)))
    }

    private companion object { const val DAY = 86_400_000L }
}

@RunWith(RobolectricTestRunner::class)
class AdPrefsTest {
    @Test
    fun saveThenLoadRoundTripsEveryField() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        assertEquals(AdState(), AdPrefs.load(ctx))
        // Values such as 1L shl 40 show that the millisecond fields are saved as longs without
        // truncation.
        val s = AdState(1L shl 40, 4, 2L shl 40, 2, 3L shl 40, 5, 20_000L)
        AdPrefs.save(ctx, s)
        assertEquals(s, AdPrefs.load(ctx))
    }
}
