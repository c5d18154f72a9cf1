/*
 * Decides whether a reward may be paid out by checking a token against the stored tokens and the
 * scene's last payout time. Callers check shouldGrant first and then record the payout with
 * onGranted, which updates both values in the store.
 */
package cn.valviren.bizhichongyuan.ads

/**
 * 激励去重守护：
 * - 以 token 去重，同一 token 不会重复发放。
 * - 同一场景在 [duplicateWindowMillis] 内不会被重复触发发放。
 *
 * 持久化委托给 [Store]（如 [SharedPrefsRewardStore]），此处只做纯逻辑。
 */
class RewardGrantGuard(
    private val store: Store,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val duplicateWindowMillis: Long = 30_000L,
    private val maxTokens: Int = 200,
) {
    /** 持久化层抽象。 */
    interface Store {
        fun grantedTokens(): Set<String>
        fun setGrantedTokens(tokens: Set<String>)
        fun lastGrantAtMillis(scene: String): Long
        fun setLastGrantAtMillis(scene: String, millis: Long)
    }

    /**
     * 是否允许发放：token 非空、未出现过、且距该场景上次发放 ≥ 去重窗口。
     */
    fun shouldGrant(scene: String, token: String): Boolean {
        if (token.isBlank()) return false
        if (token in store.grantedTokens()) return false
        val last = store.lastGrantAtMillis(scene)
        // A stored 0 means the scene was never granted. With the 30 s default, last=100000 and
        // now=120000 give 20000 < 30000, so the payout is refused.
        if (last > 0 && nowMillis() - last < duplicateWindowMillis) return false
        return true
    }

    /** 发放成功后登记，只保留最近 [maxTokens] 条，防止无限增长。 */
    fun onGranted(scene: String, token: String) {
        val tokens = (store.grantedTokens() + token).let { set ->
            if (set.size > maxTokens) set.drop(set.size - maxTokens).toSet() else set
        }
        store.setGrantedTokens(tokens)
        store.setLastGrantAtMillis(scene, nowMillis())
    }
}
