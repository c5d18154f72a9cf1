/*
 * Server and contact settings, with every URL built at compile time from BASE_URL, so changing it
 * moves all endpoints.
 */
package cn.valviren.bizhichongyuan.core.config

/** 服务地址与联系方式配置 */
object AppConfig {
    internal const val BASE_URL =
        "https://wallpaper-app.example"

    /**
     * This path is separate from URL_PROTOCOL_VERSION, which sits at the server root.
     */
    internal const val URL_VERSION_CHECK =
        "$BASE_URL/upload/update/version.json"

    internal const val URL_PRIVACY =
        "$BASE_URL/agreement/privacy.html"

    internal const val URL_AGREEMENT =
        "$BASE_URL/agreement/agreement.html"

    internal const val URL_SDK_LIST =
        "$BASE_URL/agreement/sdk.html"

    internal const val URL_SHARE_HOME =
        "$BASE_URL/"

    internal const val URL_PROTOCOL_VERSION =
        "$BASE_URL/version.json"

    /** 联系邮箱 */
    const val CONTACT_EMAIL = "contact@wallpaper-app.example"
}
