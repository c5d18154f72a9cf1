/*
 * Backs the guard with one private SharedPreferences file, which holds the token set under a
 * single key and one timestamp per scene under a prefixed key.
 */
package cn.valviren.bizhichongyuan.ads

import android.content.Context

/** [RewardGrantGuard.Store] 的实现，持久化到 SharedPreferences。 */
class SharedPrefsRewardStore(context: Context) : RewardGrantGuard.Store {
    private val prefs = context.getSharedPreferences("ad_reward_guard", Context.MODE_PRIVATE)

    /**
     * The returned set is only read, because the guard builds a new set before saving.
     */
    override fun grantedTokens(): Set<String> = prefs.getStringSet(KEY_TOKENS, emptySet()) ?: emptySet()

    override fun setGrantedTokens(tokens: Set<String>) {
        // apply() writes to disk asynchronously.
        prefs.edit().putStringSet(KEY_TOKENS, tokens).apply()
    }

    /**
     * A default of 0 matches the guard's never-granted case.
     */
    override fun lastGrantAtMillis(scene: String): Long = prefs.getLong(KEY_LAST_PREFIX + scene, 0L)

    override fun setLastGrantAtMillis(scene: String, millis: Long) {
        prefs.edit().putLong(KEY_LAST_PREFIX + scene, millis).apply()
    }

    private companion object {
        const val KEY_TOKENS = "granted_tokens"
        const val KEY_LAST_PREFIX = "last_grant_"
    }
}
