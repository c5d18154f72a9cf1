/*
 * Names a round's states: ready, playing, paused and the two endings.
 */
package cn.valviren.bizhichongyuan.core.puzzle

enum class GamePhase {
    /** 准备就绪，尚未开始。 */
    READY,
    /** 正在玩。 */
    PLAYING,
    /** 暂停。 */
    PAUSED,
    /** 已拼回原图。 */
    WON,
    /** 失败。 */
    LOST,
}
