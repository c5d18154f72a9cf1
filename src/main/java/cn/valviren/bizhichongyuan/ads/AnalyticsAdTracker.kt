/*
 * Writes each ad event as one logcat line through Log.i.
 */
package cn.valviren.bizhichongyuan.ads

import android.util.Log

/** logcat 版打点实现：tag `BZCY_AD_TRACK`，消息体 `事件名 slot=SCENE [k=v…] [ad_err_code=N]`。 */
object AnalyticsAdTracker : AdTracker {
    override fun track(event: AdEvent, scene: String, errCode: Int?, extra: Map<String, Any?>) {
        val extras = extra.entries.joinToString(" ") { (k, v) -> "$k=$v" }
        val err = if (errCode != null) " ad_err_code=$errCode" else ""
        // The space is added only when extras exist, so an empty map leaves "name slot=SCENE",
        // followed by the error part if there is one.
        val tail = if (extras.isEmpty()) "" else " $extras"
        Log.i("BZCY_AD_TRACK", "${event.eventName} slot=$scene$tail$err")
    }
}
