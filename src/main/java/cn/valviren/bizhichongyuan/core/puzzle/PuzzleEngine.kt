/*
 * Runs one offline puzzle round on a gridSize² board, where fragment id has home cell (id /
 * gridSize, id % gridSize). start builds and scatters the board and sets the countdown. Callers
 * then drive the round with tryPlace for drags, tick/pause/resume for time, and the skill calls,
 * each gated on phase. All of these share the states map, phase and the two clock baselines, and
 * each state change appends an event to log stamped by now(). start must come first: before it,
 * phase is READY, so tryPlace throws and the other calls do nothing.
 */
package cn.valviren.bizhichongyuan.core.puzzle

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * 离线拼图状态机。
 *
 * 状态迁移：START -> PLAYING <-> PAUSED；PLAYING -(剩余倒计时<=0)-> LOST -REVIVE-> PLAYING；
 * PLAYING -(全部落位)-> WON。技能：ad-add（PLAYING 内加时）/ revive（仅 LOST 后、限次）/
 * hint（随 [PuzzleConfig.hintMaxPerRound] 限次）。tick 由调用方显式调用，便于注入 [MonotonicClock] 做确定性测试。
 *
 * 时间取自 [MonotonicClock.nowMillis]。全部落位时仅落一条 "WIN" 事件。
 */
class PuzzleEngine(
    val config: PuzzleConfig,
    private val random: Random = Random.Default,
    private val clock: MonotonicClock = MonotonicClock { 0L },
    val log: MoveLog = MoveLog(),
) {
    val gridSize: Int = config.difficulty.gridSize
    // Number of fragments and of cells, e.g. gridSize 4 gives 16; lockedAll compares against it.
    private val total = gridSize * gridSize

    // Keyed by fragment id. mutableMapOf is a LinkedHashMap, so iteration follows insertion order
    // 0 until total, which shuffle relies on. A locked fragment always sits on its home cell:
    // locking moves it home, a move keeps the lock only when the cell is unchanged, and swaps only
    // displace unlocked fragments.
    private val states = mutableMapOf<Int, FragmentState>()
    // Clock reading taken at start; now() measures event times from it.
    private var startedAtClock = 0L
    // Baseline for the next tick's delta. tick advances it, and resume and revive reset it so time
    // spent PAUSED or LOST is not charged.
    private var lastTickAt = 0L

    /** 当前阶段。 */
    var phase = GamePhase.READY
        private set

    /** 已累计耗时（毫秒，按注入的单调时钟折算）。 */
    var playedMillis = 0L
        private set

    /** 剩余倒计时（毫秒）。 */
    var remainingMillis = 0L
        private set

    /** 已用提示次数（达 [PuzzleConfig.hintMaxPerRound] 拒绝）。 */
    var usedHints = 0
        private set

    /** 单局已复活次数（达 [PuzzleConfig.reviveMaxPerRound] 拒绝）。 */
    var usedRevive = 0
        private set

    /** 本局开局所用的 seed。 */
    var startSeed = 0L
        private set

    /** 所有碎片当前状态（用于 UI 渲染；调用方仅供读）。 */
    val fragments: List<FragmentState>
        get() = states.values.toList()

    /** 某 id 的状态（未知返回 null）。 */
    fun fragment(id: Int): FragmentState? = states[id]

    /** 锁定碎片数。 */
    val lockedCount: Int
        get() = states.values.count { it.locked }

    /** 是否全部锁定（胜利判定）。 */
    val lockedAll: Boolean
        get() = lockedCount == total

    /** 事件相对本局开始的流逝毫秒（仅 [start] 之后有意义）。 */
    private fun now(): Long = (clock.nowMillis() - startedAtClock).coerceAtLeast(0L)

    /**
     * 开局：洗牌（保证起始乱序）、记录 seed、重置计时并通知 [MoveLog.startRound]。
     * [seed] 默认随机；同 seed 必同初始布局（可复现）。已在 PLAYING/PAUSED 时拒绝。
     */
    fun start(seed: Long = random.nextLong()) {
        // PAUSED also counts as in progress, so restarting from it throws
        // IllegalArgumentException.
        require(phase == GamePhase.READY || phase == GamePhase.WON || phase == GamePhase.LOST) {
            "对局已在进行中（${phase.name}），不能重复开始"
        }
        startSeed = seed
        // Rebuilding from scratch drops every lock from the previous round.
        states.clear()
        for (id in 0 until total) {
            val r = id / gridSize
            val c = id % gridSize
            states[id] = FragmentState(Fragment(id, r, c), r, c, locked = false)
        }
        shuffle(seed)

        phase = GamePhase.PLAYING
        remainingMillis = config.baseSeconds * 1000L
        playedMillis = 0L
        usedHints = 0
        usedRevive = 0
        // With the default clock, which always returns 0, now() and every tick delta stay 0, so
        // the countdown never runs down.
        startedAtClock = clock.nowMillis()
        lastTickAt = startedAtClock
        log.startRound(config.difficulty, config.baseSeconds, startSeed, 0L)
    }

    /** 用 [seed] 把所有碎片打散到洗牌后的 cell（保证不是原样布局），供开局使用。 */
    private fun shuffle(seed: Long) {
        val ps = PuzzleShuffle.shuffledPlacements(gridSize, seed)
        var i = 0
        // ps is indexed by fragment id; key order 0, 1, 2… keeps i equal to the key, so fragment i
        // gets cell ps[i].
        for (id in states.keys) {
            val p = ps[i]
            states[id] = states.getValue(id).copy(row = p.row, col = p.col)
            i++
        }
    }

    /**
     * 拖拽落位：[fragmentId] 拖至逻辑坐标 ([rowF], [colF])（可为浮点，便于吸附判定）。
     *
     * 行、列与 home 的差都不超过 [PuzzleConfig.snapThresholdCells] → 锁回原位（[SnapResult.Locked]）；
     * 否则吸附到四舍五入后的格子（[SnapResult.Moved]，可能交换一个未锁碎片），落在已锁碎片上则 [SnapResult.Blocked]
     * （不可动）。落位后若全锁落 "WIN" 事件。非 PLAYING 阶段调用抛 [IllegalStateException]。
     */
    fun tryPlace(fragmentId: Int, rowF: Float, colF: Float): SnapResult {
        check(phase == GamePhase.PLAYING) { "当前阶段 ${phase.name} 不允许落子" }
        val fs = states.getValue(fragmentId)
        val th = config.snapThresholdCells

        // Example: threshold 0.3 and home (2,1); a drop at (2.2, 0.8) differs by 0.2 on both axes
        // and locks, while (2.4, 1.0) differs by 0.4 in row and falls to the else branch.
        return if (abs(rowF - fs.fragment.homeRow) <= th && abs(colF - fs.fragment.homeCol) <= th) {
            // 锁回原位；若原位被他人占，则对调（落位成功，不阻塞流程）
            val target = Cell(fs.fragment.homeRow, fs.fragment.homeCol)
            // Only this fragment has this home, and locked fragments sit on their own homes, so
            // any occupant found here is unlocked.
            val occupant = occupantOf(target, except = fragmentId)
            val res = SnapResult.Locked(fragmentId, target)
            // DROP is logged before the state changes, then LOCK, then WIN if this was the last
            // piece.
            logDrop(fs, rowF, colF, res)
            states[fragmentId] = fs.copy(row = target.row, col = target.col, locked = true)
            // fs is the pre-move snapshot, so the displaced fragment takes the dragged fragment's
            // old cell and each cell keeps one fragment.
            if (occupant != null) states[occupant.fragment.id] = occupant.copy(row = fs.row, col = fs.col)
            log.add(now(), "LOCK") {
                put("f", fragmentId); put("r", target.row); put("c", target.col)
            }
            maybeWin()
            res
        } else {
            // Off-board drags are clamped: on a 4×4 grid, (1.6, 5.7) rounds to (2, 6) and then
            // clamps to (2, 3).
            val r = rowF.roundToInt().coerceIn(0, gridSize - 1)
            val c = colF.roundToInt().coerceIn(0, gridSize - 1)
            val target = Cell(r, c)
            val occupant = occupantOf(target, except = fragmentId)
            val res = when {
                // Dropping onto its own cell gives Moved with no swap; position and lock stay
                // unchanged.
                target.row == fs.row && target.col == fs.col -> SnapResult.Moved(fragmentId, target, swappedWithId = null)
                occupant == null -> SnapResult.Moved(fragmentId, target, swappedWithId = null)
                // Locked fragments never leave their home, so this is a drop onto a solved cell
                // and nothing changes.
                occupant.locked -> SnapResult.Blocked(fragmentId)
                else -> SnapResult.Moved(fragmentId, target, swappedWithId = occupant.fragment.id)
            }
            logDrop(fs, rowF, colF, res)
            when (res) {
                is SnapResult.Moved -> {
                    // A locked fragment stays locked only if it is dropped back on its own cell.
                    states[fragmentId] = fs.copy(row = target.row, col = target.col, locked = fs.locked && target == Cell(fs.row, fs.col))
                    res.swappedWithId?.let { other ->
                        val o = states.getValue(other)
                        states[other] = o.copy(row = fs.row, col = fs.col)
                    }
                }
                is SnapResult.Blocked -> Unit
                is SnapResult.Locked -> Unit
            }
            // maybeWin is not called here because this branch never adds a lock.
            res
        }
    }

    /** 与 [cell] 完全重合且非自身的碎片（含未锁），无则 null。 */
    private fun occupantOf(cell: Cell, except: Int): FragmentState? =
        states.values.firstOrNull { it.fragment.id != except && it.row == cell.row && it.col == cell.col }

    private fun logDrop(from: FragmentState, rowF: Float, colF: Float, res: SnapResult) {
        log.add(now(), "DROP") {
            put("f", from.fragment.id)
            put("rowF", rowF); put("colF", colF)
            when (res) {
                is SnapResult.Locked -> put("res", "LOCKED")
                is SnapResult.Moved ->
                    put("res", "MOVED").also { res.swappedWithId?.let { put("swap", it) } }
                is SnapResult.Blocked -> put("res", "BLOCKED")
            }
        }
    }

    /** PLAYING 且全锁 -> WON 落事件（终态一次）。 */
    private fun maybeWin() {
        // The phase check limits WIN to one event even if later calls find lockedAll true.
        if (lockedAll && phase == GamePhase.PLAYING) {
            phase = GamePhase.WON
            log.add(now(), "WIN") {
                put("elapsedMs", playedMillis); put("usedHints", usedHints); put("usedRevive", usedRevive)
            }
        }
    }

    /**
     * 节拍：按 [MonotonicClock] 折算耗时（限时模式扣减剩余），到 0 落 "LOSE" -> [GamePhase.LOST]。
     * 仅 PLAYING 且限时模式推进；PAUSED/终态不动。
     */
    fun tick() {
        if (phase != GamePhase.PLAYING) return
        // In untimed mode, neither playedMillis nor remainingMillis moves.
        if (!config.timed) return
        val n = clock.nowMillis()
        // The clamp ignores a clock that steps backwards. Example: lastTickAt 1000, now 1500,
        // remaining 60000 gives dt 500 and remaining 59500.
        val dt = (n - lastTickAt).coerceAtLeast(0L)
        lastTickAt = n
        playedMillis += dt
        remainingMillis = (remainingMillis - dt)
        if (remainingMillis <= 0L) {
            // An overshoot is clamped so callers never see a negative remainder.
            remainingMillis = 0L
            phase = GamePhase.LOST
            log.add(now(), "LOSE") { put("elapsedMs", playedMillis) }
        }
    }

    /** 暂停：先结算一次 tick，PLAYING -> PAUSED，落 "PAUSE"。 */
    fun pause() {
        if (phase != GamePhase.PLAYING) return
        // Elapsed time is charged first so the pause starts from a settled countdown. That tick
        // may end the round, hence the recheck on the next line.
        tick()
        if (phase != GamePhase.PLAYING) return
        phase = GamePhase.PAUSED
        log.add(now(), "PAUSE")
    }

    /** 继续：PAUSED -> PLAYING，落 "RESUME"，重置计时基准。 */
    fun resume() {
        if (phase != GamePhase.PAUSED) return
        // Paused at 10000 and resumed at 25000, the next tick counts from 25000, so the 15 s pause
        // is free.
        lastTickAt = clock.nowMillis()
        phase = GamePhase.PLAYING
        log.add(now(), "RESUME")
    }

    /**
     * 调试：直接把所有碎片放回各自 home 锁定，模拟玩家达成胜利（不依赖拖拽手势）。
     * 仅 PLAYING 时生效；每块落 "LOCK"，最后 [maybeWin]。
     */
    fun debugForceWin() {
        if (phase != GamePhase.PLAYING) return
        for (id in states.keys) {
            val fs = states.getValue(id)
            states[id] = fs.copy(row = fs.fragment.homeRow, col = fs.fragment.homeCol, locked = true)
            log.add(now(), "LOCK") {
                put("f", id); put("r", fs.fragment.homeRow); put("c", fs.fragment.homeCol)
            }
        }
        // WIN follows all the LOCK events.
        maybeWin()
    }

    /**
     * ad-add 技能：仅 [GamePhase.PLAYING] 内 +[PuzzleConfig.adBonusSeconds]（PAUSED/终态不加）。
     * @return 是否生效。落 "ADD_TIME"。
     */
    fun addTime(): Boolean {
        if (phase != GamePhase.PLAYING) return false
        // Nothing caps repeated calls.
        remainingMillis += config.adBonusSeconds * 1000L
        log.add(now(), "ADD_TIME") { put("remainMillis", remainingMillis) }
        return true
    }

    /**
     * revive 技能：仅 [GamePhase.LOST] 后允许，单局最多 [PuzzleConfig.reviveMaxPerRound] 次。
     * @return 是否生效。落 "REVIVE"，由 LOST -> PLAYING，剩余时间设为 [PuzzleConfig.reviveSeconds]。
     */
    fun revive(): Boolean {
        if (phase != GamePhase.LOST) return false
        if (usedRevive >= config.reviveMaxPerRound) return false
        usedRevive++
        remainingMillis = config.reviveSeconds * 1000L
        phase = GamePhase.PLAYING
        // Without this reset, the next tick would charge all the time spent in LOST and could end
        // the round at once.
        lastTickAt = clock.nowMillis()
        log.add(now(), "REVIVE") { put("remainMillis", remainingMillis) }
        return true
    }

    /**
     * hint 技能：挑第一块未锁碎片，落 "HINT"，返回其 home [Cell] 作提示目标。
     * 已用尽（[PuzzleConfig.hintMaxPerRound]）或无未锁 -> null（拒绝）。仅 PLAYING。
     */
    fun hint(): Cell? {
        if (phase != GamePhase.PLAYING) return null
        if (usedHints >= config.hintMaxPerRound) return null
        // Picks the first unlocked fragment in id order; when none is found, null is returned
        // before usedHints is spent.
        val candidate = states.values.asSequence().filter { !it.locked }.firstOrNull() ?: return null
        usedHints++
        val target = Cell(candidate.fragment.homeRow, candidate.fragment.homeCol)
        log.add(now(), "HINT") {
            put("f", candidate.fragment.id); put("r", target.row); put("c", target.col); put("usedHints", usedHints)
        }
        return target
    }

    /** 记录拖拽起点（埋点用）：PLAYING 内落 "PICK"。 */
    fun recordPick(fragmentId: Int) {
        // Logging only; no state changes.
        if (phase != GamePhase.PLAYING) return
        log.add(now(), "PICK") { put("f", fragmentId) }
    }
}
