/*
 * Holds per-round tuning: grid difficulty, time limits and bonuses, hint and revive caps, lock
 * snap distance in cells, and whether a timer runs.
 */
package cn.valviren.bizhichongyuan.core.puzzle

data class PuzzleConfig(
    val difficulty: Difficulty = Difficulty.NORMAL,
    /** 基础限时（秒）。 */
    val baseSeconds: Int = 60,
    /** 看激励视频加时（秒）。 */
    val adBonusSeconds: Int = 30,
    /** 失败后复活加时（秒），每局限 [reviveMaxPerRound] 次。 */
    val reviveSeconds: Int = 20,
    /** 每局提示次数上限。 */
    val hintMaxPerRound: Int = 3,
    /** 每局复活次数上限。 */
    val reviveMaxPerRound: Int = 1,
    /**
     * 锁定判定阈值（格单位），默认 0.4 格。
     */
    val snapThresholdCells: Float = 0.4f,
    /** 是否计时模式。 */
    val timed: Boolean = true,
)
