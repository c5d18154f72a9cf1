package cn.valviren.bizhichongyuan.core.puzzle

/**
 * 拼图模式的难度档位。
 *
 * @property gridSize 棋盘边长（N）。
 */
enum class Difficulty(val gridSize: Int) {
    /** 3×3。 */
    EASY(3),

    /** 4×4。 */
    NORMAL(4),

    /** 5×5。 */
    HARD(5),
}
