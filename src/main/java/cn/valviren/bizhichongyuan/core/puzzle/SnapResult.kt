/*
 * Sealed outcome of PuzzleEngine.tryPlace, so a when over it is exhaustive without an else branch.
 */
package cn.valviren.bizhichongyuan.core.puzzle

/**
 * 拖拽落位结果。
 *
 * - [Locked]：靠近 home（行、列差均 <= [PuzzleConfig.snapThresholdCells]）成功锁回原位。
 * - [Moved]：吸附到最近的格子（若该格被未锁碎片占，则与之交换 [swappedWithId]）。
 * - [Blocked]：落点落在【已锁】碎片上，无法放置。
 */
sealed class SnapResult {
    data class Locked(val fragmentId: Int, val cell: Cell) : SnapResult()
    /**
     * swappedWithId is null when the target is the fragment's own cell or is empty.
     */
    data class Moved(val fragmentId: Int, val cell: Cell, val swappedWithId: Int?) : SnapResult()
    data class Blocked(val fragmentId: Int) : SnapResult()
}
