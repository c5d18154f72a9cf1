/*
 * Pairs a fragment with its current cell and lock flag; atHome compares that cell with its home.
 */
package cn.valviren.bizhichongyuan.core.puzzle

/** 碎片在某一时刻的几何状态。 */
data class FragmentState(
    val fragment: Fragment,
    val row: Int,
    val col: Int,
    val locked: Boolean,
) {
    val atHome: Boolean get() = row == fragment.homeRow && col == fragment.homeCol
}
