/*
 * Stores which protocol version the user accepted in the "consent" SharedPreferences file, so
 * hasAgreed turns false again whenever CURRENT_PROTOCOL_VERSION changes, until agree runs again.
 */
package cn.valviren.bizhichongyuan.core.consent

import android.content.Context
import cn.valviren.bizhichongyuan.ads.AdManager

/**
 * 用户协议同意状态的记录管理器。
 */
object ConsentManager {

    private const val PREFS = "consent"
    private const val KEY_AGREED_VERSION = "agreed_protocol_version"

    /** 当前协议版本。修改条款时递增，强制用户重新同意。 */
    const val CURRENT_PROTOCOL_VERSION = "v1.1"

    /** 用户是否已同意当前版本的全部协议。 */
    fun hasAgreed(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_AGREED_VERSION, null) == CURRENT_PROTOCOL_VERSION

    /** 记录用户已同意当前协议版本，并初始化广告 SDK。 */
    fun agree(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_AGREED_VERSION, CURRENT_PROTOCOL_VERSION)
            .apply()
        // The ad SDK is started only after the accepted version has been queued for storage.
        AdManager.init(context, true)
    }
}
