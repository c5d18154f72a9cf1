package cn.valviren.bizhichongyuan.ads

/** 优量汇（广点通）广告位 ID 配置。 */
object YLHAdConfig {

    /** 广点通（GDTAdSdk）媒体 appId（不是代码位 CodeId） */
    const val MEDIA_APP_ID = "YOUR_GDT_MEDIA_APP_ID"

    /** 尚未配置代码位的场景为 null，[hasSlot] 返回 false。 */
    val FEED_RANK: String? = null           // 排行列表信息流
    val INTERSTITIAL_END: String? = null    // 结局页插屏
    val INTERSTITIAL_EXIT: String? = null   // 返回退出插屏
    val BANNER_HOME: String? = null         // 主页底部 Banner

    /** 4 类激励代码位 CodeId */
    const val REWARD_CONTINUE = "8421016911822682"
    const val REWARD_HINT = "6421419901034119"
    const val REWARD_CAMERA = "5481716921930507"
    const val REWARD_RANK = "9491114901440098"

    /** 广点通应用名称 */
    const val APP_NAME = "壁纸重圆"

    /**
     * [scene] → 代码位 ID 映射。
     * 返回 null 表示该场景尚未配置代码位 CodeId。
     */
    fun posIdOf(scene: GroMoreAdConfig.AdScene): String? = when (scene) {
        // The when has no else branch, so a new AdScene value will not compile until it is mapped
        // here.
        GroMoreAdConfig.AdScene.REWARD_CONTINUE -> REWARD_CONTINUE
        GroMoreAdConfig.AdScene.REWARD_HINT -> REWARD_HINT
        GroMoreAdConfig.AdScene.REWARD_CAMERA -> REWARD_CAMERA
        GroMoreAdConfig.AdScene.REWARD_RANK -> REWARD_RANK
        // The last four scenes map to null constants, so hasSlot reports them unconfigured. A
        // blank string would count as unconfigured too, because hasSlot uses isNullOrBlank.
        GroMoreAdConfig.AdScene.FEED_RANK -> FEED_RANK
        GroMoreAdConfig.AdScene.INTERSTITIAL_END -> INTERSTITIAL_END
        GroMoreAdConfig.AdScene.INTERSTITIAL_EXIT -> INTERSTITIAL_EXIT
        GroMoreAdConfig.AdScene.BANNER_HOME -> BANNER_HOME
    }

    /** 场景是否已配置非空代码位 CodeId */
    fun hasSlot(scene: GroMoreAdConfig.AdScene): Boolean = !posIdOf(scene).isNullOrBlank()
}
