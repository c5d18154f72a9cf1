/*
 * Holds the GroMore app and slot IDs and maps each AdScene to a slot ID. USE_TEST_ADS chooses
 * between production and test values. appIdFor and resolveCodeId take that choice as an argument,
 * while appId and codeIdOf pass in the constant.
 */
package cn.valviren.bizhichongyuan.ads

/**
 * GroMore 聚合广告位配置。
 */
object GroMoreAdConfig {

    /** 应用名。 */
    const val APP_NAME = "壁纸重圆"

    /** 线上 appId。 */
    const val CSJ_APP_ID = "YOUR_CSJ_APP_ID"

    /** 测试 appId。 */
    const val TEST_APP_ID = "5112015"

    const val BANNER_HOME = "104766171"
    const val FEED_RANK = "104765639"
    const val INTERSTITIAL_END = "104766257"
    const val INTERSTITIAL_EXIT = "104765726"
    const val REWARD_CAMERA = "104764696"
    const val REWARD_CONTINUE = "104765453"
    const val REWARD_HINT = "104764966"
    const val REWARD_RANK = "104765454"

    const val TEST_BANNER = "103299999"
    const val TEST_FEED = "103299998"
    const val TEST_INTERSTITIAL = "103300435"
    const val TEST_REWARD = "103297936"

    /** 排障开关：true = 使用测试 appId 与测试代码位。 */
    const val USE_TEST_ADS = false

    /** Mock 开关。 */
    val MOCK: Boolean = false

    /** 开发/测试环境开关。 */
    val DEBUG: Boolean = false

    /** 当前生效 appId。 */
    fun appId(): String = appIdFor(USE_TEST_ADS, CSJ_APP_ID)

    /**
     * Depends only on its arguments, so both branches can be exercised without changing
     * USE_TEST_ADS.
     */
    fun appIdFor(testAds: Boolean, prodAppId: String): String =
        if (testAds) TEST_APP_ID else prodAppId

    /** 当前是否运行于广告测试模式。 */
    val isTestMode: Boolean
        get() = USE_TEST_ADS

    /** 广告位场景。 */
    enum class AdScene {
        REWARD_CONTINUE,
        REWARD_HINT,
        REWARD_CAMERA,
        REWARD_RANK,
        INTERSTITIAL_END,
        INTERSTITIAL_EXIT,
        BANNER_HOME,
        FEED_RANK,
    }

    /** 场景 → 代码位 ID。 */
    fun codeIdOf(scene: AdScene): String =
        resolveCodeId(scene, USE_TEST_ADS, CSJ_APP_ID)

    /**
     * In test mode several scenes share one ID. For example, REWARD_HINT matches the REWARD prefix
     * and gets TEST_REWARD, while INTERSTITIAL_END falls through to TEST_INTERSTITIAL.
     */
    fun resolveCodeId(scene: AdScene, testAds: Boolean, prodAppId: String): String =
        if (testAds) when (scene) {
            // 测试模式：横幅、信息流各一个测试位，其余按名称前缀分激励/插屏
            AdScene.BANNER_HOME -> TEST_BANNER
            AdScene.FEED_RANK -> TEST_FEED
            else -> if (scene.name.startsWith("REWARD")) TEST_REWARD else TEST_INTERSTITIAL
        }
        else when (scene) {
            // This when names every scene and has no else, so a new AdScene fails to compile until
            // it is mapped here. The test branch instead absorbs a new scene through the prefix
            // rule.
            AdScene.BANNER_HOME -> BANNER_HOME
            AdScene.FEED_RANK -> FEED_RANK
            AdScene.REWARD_CONTINUE -> REWARD_CONTINUE
            AdScene.REWARD_HINT -> REWARD_HINT
            AdScene.REWARD_CAMERA -> REWARD_CAMERA
            AdScene.REWARD_RANK -> REWARD_RANK
            AdScene.INTERSTITIAL_END -> INTERSTITIAL_END
            AdScene.INTERSTITIAL_EXIT -> INTERSTITIAL_EXIT
        }

    /** 排行榜信息流的最少记录数。 */
    const val FEED_RANK_MIN_RECORDS: Int = 5
}
