package cn.valviren.bizhichongyuan.core.puzzle

import kotlin.random.Random

/**
 * 生成一个"打乱"的 cell 布局（不是原样布局），用于开局乱序。同一 seed 必同序（可复现）。
 *
 * 实现：对 gridSize² 个 cell 反复洗牌，直到至少有一项不在自己的 home。
 */
object PuzzleShuffle {
    /**
     * @param gridSize 宫格边长（2..9，超界抛错）。
     * @param seed 决定洗牌结果（同 seed 同序）。
     * @return 长度 [gridSize]² 的 [Cell] 列表，下标 = fragment id，至少一项 (row,col) != (id/N, id%N)。
     */
    fun shuffledPlacements(gridSize: Int, seed: Long): List<Cell> {
        // The lower bound gives at least four cells, so a non-identity permutation always exists
        // and the loop ends.
        require(gridSize in 2..9) { "gridSize 非法: $gridSize" }
        val cells = (0 until gridSize * gridSize).map { Cell(it / gridSize, it % gridSize) }
        // The seeded generator also drives every retry, so repeated shuffles stay reproducible for
        // the same seed.
        val rng = Random(seed)
        while (true) {
            val candidate = cells.shuffled(rng)
            // One displaced cell is enough. A layout that only swaps two cells passes.
            val ok = candidate.withIndex().any { (i, c) ->
                val home = cells[i]
                c.row != home.row || c.col != home.col
            }
            if (ok) return candidate
        }
    }
}
