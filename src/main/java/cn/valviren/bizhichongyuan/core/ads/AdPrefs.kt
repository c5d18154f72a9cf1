/*
 * Persists every AdGate.AdState field in the private SharedPreferences file ad_state, with one key
 * per field, and hands out the default AdPolicy. Missing keys load as 0, which matches the AdState
 * defaults, so a first run yields a fresh state. The caller must save the copy returned by each
 * AdGate mutator, or the change is lost.
 */
package cn.valviren.bizhichongyuan.core.ads

import android.content.Context

/** 广告持久化（本地 SharedPreferences）。 */
object AdPrefs {
    /**
     * Renaming a key or the file orphans the stored values and silently resets that field to 0.
     */
    private const val FILE = "ad_state"
    private const val KEY_FREE_UNTIL = "free_interstitial_until"
    private const val KEY_CONTINUOUS_WINS = "continuous_wins"
    private const val KEY_LAST_SHOWN = "interstitial_last_shown"
    private const val KEY_SESSION_SHOWN = "interstitial_session_shown"
    private const val KEY_SESSION_START = "interstitial_session_start"
    private const val KEY_DAY_SHOWN = "interstitial_day_shown"
    private const val KEY_DAY_EPOCH = "interstitial_day_epoch"

    fun load(context: Context): AdGate.AdState {
        val p = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        return AdGate.AdState(
            freeInterstitialUntilMillis = p.getLong(KEY_FREE_UNTIL, 0L),
            continuousWins = p.getInt(KEY_CONTINUOUS_WINS, 0),
            lastShownAtMillis = p.getLong(KEY_LAST_SHOWN, 0L),
            sessionShown = p.getInt(KEY_SESSION_SHOWN, 0),
            sessionStartMillis = p.getLong(KEY_SESSION_START, 0L),
            dayShown = p.getInt(KEY_DAY_SHOWN, 0),
            dayEpochDay = p.getLong(KEY_DAY_EPOCH, 0L),
        )
    }

    fun save(context: Context, state: AdGate.AdState) {
        // apply writes asynchronously: the in-memory preferences update at once, but a process
        // kill before the disk write can drop the change.
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putLong(KEY_FREE_UNTIL, state.freeInterstitialUntilMillis)
            .putInt(KEY_CONTINUOUS_WINS, state.continuousWins)
            .putLong(KEY_LAST_SHOWN, state.lastShownAtMillis)
            .putInt(KEY_SESSION_SHOWN, state.sessionShown)
            .putLong(KEY_SESSION_START, state.sessionStartMillis)
            .putInt(KEY_DAY_SHOWN, state.dayShown)
            .putLong(KEY_DAY_EPOCH, state.dayEpochDay)
            .apply()
    }

    /** 默认策略。 */
    fun policy(): AdGate.AdPolicy = AdGate.AdPolicy()
}
