/*
 * Lists the ad outcomes that get tracked, each with the event name that is reported for it.
 */
package cn.valviren.bizhichongyuan.ads

/**
 * APP 端广告打点事件，[eventName] 为上报用的事件名。
 */
enum class AdEvent(val eventName: String) {
    LOAD_SUCCESS("ad_load_success"),
    LOAD_FAIL("ad_load_fail"),
    SHOW("ad_show"),
    CLICK("ad_click"),
    /** 激励广告发放奖励。 */
    REWARD_GRANTED("ad_reward_granted"),
    CLOSE("ad_close"),
    /** 广告未就绪跳过展示。 */
    SKIP_NOT_READY("ad_skip_not_ready"),
}
