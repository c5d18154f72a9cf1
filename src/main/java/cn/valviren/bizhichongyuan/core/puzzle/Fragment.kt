package cn.valviren.bizhichongyuan.core.puzzle

/** 一片碎片：固定 id 与它本来该待的原位。 */
data class Fragment(val id: Int, val homeRow: Int, val homeCol: Int)
