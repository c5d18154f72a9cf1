package cn.valviren.bizhichongyuan.ads

/**
 * 预加载重试退避：默认 2s→5s→10s→30s，档位耗尽后一直取末档。
 *
 * - 用法：拉取失败 → [onFailure] 取本次延迟，到点再拉；拉取成功 → [onSuccess] 复位。
 */
class AdRetryPolicy(
    private val steps: List<Long> = listOf(2_000L, 5_000L, 10_000L, 30_000L),
) {
    private var failures = 0

    /** 当前已连续失败次数。 */
    val failureCount: Int get() = failures

    /** 记一次失败，返回下次重试的延迟（ms）。档耗尽后一直返回 [steps] 末档。 */
    fun onFailure(): Long {
        // The first failure reads steps[0] (2000 ms); the fifth and later repeat the last step
        // (30000 ms).
        failures++
        return nextDelayMillis()
    }

    /** 按当前失败次数取延迟但不推进计数；越界时取 [steps] 末档。 */
    fun nextDelayMillis(): Long = steps.getOrElse(failures - 1) { steps.last() }

    /** 加载成功 → 复位。 */
    fun onSuccess() {
        failures = 0
    }
}
