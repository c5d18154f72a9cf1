package cn.valviren.bizhichongyuan.core.puzzle

/** 棋盘上的一个格位。 */
data class Cell(val row: Int, val col: Int)
