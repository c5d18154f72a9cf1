/*
 * Tests PuzzleEngine rounds under an injected clock and a seeded shuffle. start(seed) shuffles the
 * fragments into cells. tryPlace rounds a drop position to a cell and returns Locked, Moved or
 * Blocked. Time only advances when tick reads the clock. The tests also cover win, loss, revive,
 * added time, hints, pause and restart, and every action appends a typed event to log, whose order
 * and JSON form they check.
 */
package cn.valviren.bizhichongyuan.core.puzzle

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PuzzleEngineTest {
    private var now = 0L
    private fun engine(cfg: PuzzleConfig = PuzzleConfig(baseSeconds = 10)) =
        PuzzleEngine(cfg, clock = { now }).apply { start(42L) }
    private fun PuzzleEngine.events() = log.snapshot().map { it.type }
    /**
     * Drops a fragment exactly on its own home cell.
     */
    private fun PuzzleEngine.placeHome(id: Int) = fragment(id)!!.fragment.let { tryPlace(id, it.homeRow.toFloat(), it.homeCol.toFloat()) }

    @Test
    fun seededRoundIsShuffledReproducibleAndWinsOnceAfterLastLock() {
        val e = engine()
        assertTrue(e.fragments.any { !it.atHome })
        // The same seed gives equal fragment layouts.
        assertEquals(e.fragments, engine().fragments)
        for (id in 0 until 16) assertTrue(e.placeHome(id) is SnapResult.Locked)
        assertEquals(GamePhase.WON, e.phase)
        assertTrue(e.fragments.all { it.atHome && it.locked })
        assertEquals(listOf("LOCK", "WIN"), e.events().takeLast(2))
        assertEquals(1, e.events().count { it == "WIN" })
        // Placing a fragment after the win throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { e.placeHome(0) }
    }

    @Test
    fun shuffleIsAPermutationNeverIdentityAndBoundsGridSize() {
        for (seed in 0L until 50L) {
            val ps = PuzzleShuffle.shuffledPlacements(2, seed)
            assertEquals(4, ps.toSet().size)
            // For every seed, the 2x2 placement is a permutation that moves at least one cell and
            // repeats exactly. Grid sizes 1 and 10 are rejected.
            assertTrue(ps.withIndex().any { (i, c) -> c != Cell(i / 2, i % 2) })
            assertEquals(ps, PuzzleShuffle.shuffledPlacements(2, seed))
        }
        assertThrows(IllegalArgumentException::class.java) { PuzzleShuffle.shuffledPlacements(1, 0) }
        assertThrows(IllegalArgumentException::class.java) { PuzzleShuffle.shuffledPlacements(10, 0) }
    }

    @Test
    fun lockWithinThresholdSwapsHomeOccupantIntoOldCell() {
        val e = engine()
        val a = e.fragments.first { !it.atHome }
        val h = a.fragment
        val occupant = e.fragments.first { it.row == h.homeRow && it.col == h.homeCol }
        // Offsets of 0.4 still lock at home, and the fragment that sat there moves to the dropped
        // fragment's old cell.
        assertEquals(SnapResult.Locked(h.id, Cell(h.homeRow, h.homeCol)), e.tryPlace(h.id, h.homeRow + 0.4f, h.homeCol - 0.4f))
        assertTrue(e.fragment(h.id)!!.locked)
        assertEquals(a.row to a.col, e.fragment(occupant.fragment.id)!!.let { it.row to it.col })
        val c = e.fragments.first { !it.atHome }.fragment
        // 0.41 still rounds to the home cell but is outside the lock threshold, so the drop is
        // only Moved.
        assertTrue(e.tryPlace(c.id, c.homeRow.toFloat(), c.homeCol + 0.41f) is SnapResult.Moved)
        assertEquals(1, e.lockedCount)
    }

    @Test
    fun dropsMoveSwapOrAreBlockedByLockedFragment() {
        val e = engine()
        e.placeHome(0)
        val a = e.fragments.first { it.fragment.id != 0 && !it.atHome }
        val b = e.fragments.first { !it.locked && it.fragment.id != a.fragment.id && (it.row != a.fragment.homeRow || it.col != a.fragment.homeCol) }
        val id = a.fragment.id
        // A drop inside its own cell is Moved with no swap. A drop on another unlocked fragment's
        // cell swaps the two.
        assertEquals(SnapResult.Moved(id, Cell(a.row, a.col), null), e.tryPlace(id, a.row + 0.3f, a.col - 0.3f))
        assertEquals(SnapResult.Moved(id, Cell(b.row, b.col), b.fragment.id), e.tryPlace(id, b.row.toFloat(), b.col.toFloat()))
        assertEquals(b.row to b.col, e.fragment(id)!!.let { it.row to it.col })
        assertEquals(a.row to a.col, e.fragment(b.fragment.id)!!.let { it.row to it.col })
        // (-3,-3) rounds and clamps to (0,0), where locked fragment 0 sits.
        assertEquals(SnapResult.Blocked(id), e.tryPlace(id, -3f, -3f))
        assertEquals(b.row to b.col, e.fragment(id)!!.let { it.row to it.col })
        // The first DROP is placeHome(0), so the drops made here are the remaining three.
        assertEquals(listOf("MOVED", "MOVED", "BLOCKED"), e.log.snapshot().filter { it.type == "DROP" }.drop(1).map { it.fields["res"] })
        assertEquals(b.fragment.id, e.log.snapshot().last { it.fields["res"] == "MOVED" }.fields["swap"])
        // Locked fragment 0 dragged off its home is no longer locked.
        assertTrue(e.tryPlace(0, 3f, 3f) is SnapResult.Moved)
        assertEquals(0, e.lockedCount)
    }

    @Test
    fun tickToZeroLosesThenReviveOnceWithoutChargingLostTime() {
        val e = engine(PuzzleConfig(baseSeconds = 10, reviveSeconds = 20))
        // Remaining time is base minus played time: 10,000 - 4,000 = 6,000. At 11 s it would be
        // -1,000, so it clamps to 0 and the round is lost.
        now = 4_000; e.tick()
        assertEquals(6_000L, e.remainingMillis)
        now = 11_000; e.tick()
        assertEquals(GamePhase.LOST, e.phase)
        assertEquals(0L, e.remainingMillis)
        // While the round is lost, both addTime and hint refuse.
        assertFalse(e.addTime())
        assertNull(e.hint())
        now = 50_000
        // The 39 s between losing and reviving are not charged, so the revived round starts at
        // exactly 20,000.
        assertTrue(e.revive())
        e.tick()
        assertEquals(GamePhase.PLAYING, e.phase)
        assertEquals(20_000L, e.remainingMillis)
        now = 70_000; e.tick()
        // After 20 s more the round loses again, and a second revive is refused.
        assertFalse(e.revive())
        assertEquals(listOf("LOSE", "REVIVE", "LOSE"), e.events().filter { it == "LOSE" || it == "REVIVE" })
    }

    @Test
    fun addTimeOnlyWhilePlayingAndHintsUpToCap() {
        val e = engine()
        // In this config addTime lifts 10,000 to 40,000.
        assertTrue(e.addTime())
        assertEquals(40_000L, e.remainingMillis)
        e.placeHome(0)
        assertEquals(Cell(0, 1), e.hint())
        // After one hint, two more reach the cap of three, and a fourth returns null.
        e.hint(); e.hint()
        assertNull(e.hint())
        assertEquals(3, e.usedHints)
        e.pause()
        // While paused, addTime refuses and the remaining time stays put.
        assertFalse(e.addTime())
        assertEquals(40_000L, e.remainingMillis)
    }

    @Test
    fun pauseKeepsPausedTimeOutAndUntimedRoundsNeverTick() {
        val e = engine()
        now = 1_000; e.pause()
        assertEquals(GamePhase.PAUSED, e.phase)
        now = 9_000; e.tick(); e.resume()
        now = 10_000; e.tick()
        // Time from 1 s to 9 s is paused, so played time is 1 s before the pause plus 1 s after
        // resume, 2,000 ms, leaving 8,000.
        assertEquals(2_000L, e.playedMillis)
        assertEquals(8_000L, e.remainingMillis)
        val u = engine(PuzzleConfig(baseSeconds = 1, timed = false))
        // An untimed round stays PLAYING long past its base time.
        now = 99_000; u.tick()
        assertEquals(GamePhase.PLAYING, u.phase)
    }

    @Test
    fun pauseAfterTimeRanOutLeavesRoundLost() {
        val e = engine()
        // Pausing at 12 s, past the 10 s limit, settles the loss first. No PAUSE event is logged,
        // and revive is still available.
        now = 12_000; e.pause()
        assertEquals(GamePhase.LOST, e.phase)
        assertFalse("PAUSE" in e.events())
        assertTrue(e.revive())
    }

    @Test
    fun debugForceWinLocksAllOnlyWhilePlaying() {
        val e = engine(PuzzleConfig(difficulty = Difficulty.EASY))
        e.debugForceWin()
        assertEquals(GamePhase.WON, e.phase)
        // EASY has 9 fragments, so a forced win logs 9 LOCKs and then WIN. A second call while WON
        // logs nothing, leaving 11 events.
        assertEquals(listOf("START") + List(9) { "LOCK" } + "WIN", e.events())
        e.debugForceWin()
        assertEquals(11, e.log.eventCount())
    }

    @Test
    fun startIsRefusedWhileRoundRunsAndRestartClearsTheLog() {
        val e = engine()
        // start throws while a round is PLAYING or PAUSED.
        assertThrows(IllegalArgumentException::class.java) { e.start(1L) }
        e.pause()
        assertThrows(IllegalArgumentException::class.java) { e.start(1L) }
        e.resume(); e.debugForceWin()
        // After a win, start clears the log, records the new seed and unlocks all fragments.
        e.start(7L)
        assertEquals(listOf("START"), e.events())
        assertEquals(7L, e.startSeed)
        assertEquals(0, e.lockedCount)
    }

    @Test
    fun toJsonKeepsHeaderAndEventOrderEscapesAndTrimsFloats() {
        val e = PuzzleEngine(PuzzleConfig(Difficulty.EASY, baseSeconds = 60), clock = { now })
        now = 500; e.start(7L)
        val a = e.fragments.first { !it.atHome }
        now = 800; e.recordPick(a.fragment.id)
        e.tryPlace(a.fragment.id, a.row + 0.25f, a.col.toFloat())
        e.log.add(900, "NOTE") { put("s", "q\"b\\n\n\t\u0001"); put("d", 0.1); put("w", 2.0) }
        val f = a.fragment.id
        // Event times are relative to start: 800 - 500 = 300. Floats drop a trailing .0, so 2.0
        // prints as 2 and the whole-number column has no fraction. Quotes, backslashes, newlines,
        // tabs and other control characters are escaped. NOTE's 900 is written as given.
        assertEquals(
            """{"v":1,"difficulty":"EASY","baseSeconds":60,"seed":7,"events":[""" +
                """{"t":0,"e":"START","difficulty":"EASY","seed":7},{"t":300,"e":"PICK","f":$f},""" +
                """{"t":300,"e":"DROP","f":$f,"rowF":${a.row}.25,"colF":${a.col},"res":"MOVED"},""" +
                """{"t":900,"e":"NOTE","s":"q\"b\\n\n\t\u0001","d":0.1,"w":2}]}""",
            e.log.toJson(),
        )
        // A log that was never started writes only the empty events array, with no header fields.
        assertEquals("""{"events":[]}""", MoveLog().toJson())
    }
}
