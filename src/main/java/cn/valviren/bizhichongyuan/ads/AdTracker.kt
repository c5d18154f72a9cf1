package cn.valviren.bizhichongyuan.ads

/**
 * 广告打点抽象。
 */
interface AdTracker {
    /**
     * @param scene 场景名（打点里的 `slot=` 字段）
     * @param errCode 可选错误码，打 `ad_err_code=`
     */
    fun track(event: AdEvent, scene: String, errCode: Int? = null, extra: Map<String, Any?> = emptyMap())
}
