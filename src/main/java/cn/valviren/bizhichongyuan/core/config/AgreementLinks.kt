/*
 * Holds the fixed text and links shown on the in-app privacy and service page.
 */
package cn.valviren.bizhichongyuan.core.config

/** 应用内「隐私与服务」页展示的信息与链接 */
object AgreementLinks {

    const val APP_NAME = "壁纸重圆"
    const val SLOGAN = "拼起流动的壁纸重圆"
    const val COMPANY = "星河示例工作室"
    val URL_HOME = "https://wallpaper-app.example/"

    /** 协议条目：标题、摘要与链接 */
    data class Entry(val title: String, val summary: String, val url: String)

    /**
     * The page lists these entries in this order, each pairing a title and a short summary with
     * the page that opens.
     */
    val POLICIES = listOf(
        Entry(
            "隐私政策",
            "我们如何收集、使用与保护你的信息",
            "https://wallpaper-app.example/agreement/privacy.html"
        ),
        Entry(
            "用户服务协议",
            "使用本应用前请阅读的权利与义务",
            "https://wallpaper-app.example/agreement/agreement.html"
        ),
        Entry(
            "第三方 SDK 清单",
            "接入的第三方服务及共享信息说明",
            "https://wallpaper-app.example/agreement/sdk.html"
        )
    )

    /**
     * These two filing numbers are shown with URL_BEIAN as their lookup link.
     */
    const val ICP = "鲁ICP备2026014553号"
    const val POLICE = "鲁公网安备 37050202371595号"
    const val URL_BEIAN = "https://beian.miit.gov.cn/"

    /**
     * Returns a fixed string and does not read the installed build's version.
     */
    fun versionText() = "1.0.0（1000000）"
}
