package cn.valviren.bizhichongyuan.core.ads

/** 激励广告档位 → 广告位键名（[adSlotKey]）映射。 */
enum class RewardSlot(val adSlotKey: String) {
    /** 加时。 */
    ADDTIME("tf_reward_addtime"),

    /** 提示。 */
    HINT("tf_reward_hint"),

    /** 复活。 */
    REVIVE("tf_reward_revive"),

    /** 解锁主题。 */
    UNLOCK_THEME("tf_reward_unlock_theme"),

    /** 解锁棱镜。 */
    UNLOCK_PRISM("tf_reward_unlock_prism"),

    /** 自由模式。 */
    FREEMODE("tf_reward_freemode"),

    /** 免插屏。 */
    NOINTERSTITIAL("tf_reward_nointerstitial"),
}
