/*
 * Maps each app action to a fixed event name plus zero or more key/value pairs and hands them to
 * the private report, so callers never spell event names or keys themselves. The values are typed
 * Any, so Boolean, Int and Long arguments reach report unconverted rather than as strings. The
 * only state is the application context that attach stores. The event methods do not read that
 * state, so they can be called before attach.
 */
package cn.valviren.bizhichongyuan.core.analytics

import android.content.Context

/**
 * 埋点门面：各调用方只调这里，本身不持有任何 Activity Context，由 [attach] 在
 * 启动时注入一次应用上下文。
 *
 * 每个事件以「事件名 + (key, value) 键值对」的形式交给 [report]；
 * 当前 [report] 不做任何外发，后续只改 `report(...)`，调用方不动。
 */
object Analytics {

    /**
     * The event strings below write the evt_tf prefix out literally rather than building it from
     * this constant, so changing TAG does not rename any event.
     */
    private const val TAG = "evt_tf"

    /**
     * Null until attach runs; a later attach simply replaces the stored context.
     */
    private var appContext: Context? = null

    /** 注入应用上下文（仅 applicationContext，无泄漏风险）。 */
    fun attach(context: Context) {
        appContext = context.applicationContext
    }

    // ---------------------------------------------------------------------
    // 启动 / 生命周期
    // ---------------------------------------------------------------------

    fun appStart(version: String) = report("evt_tf_app_start", "version" to version)

    /**
     * Parameterless events pass an empty vararg, so report receives only the event name.
     */
    fun enterHome() = report("evt_tf_app_enter_home")

    fun clickGallery() = report("evt_tf_click_gallery")

    fun clickPrism() = report("evt_tf_click_prism")

    fun clickSetting() = report("evt_tf_click_setting")

    /**
     * Entering the ranking screen reuses the rank tab-switch event and is told apart only by the
     * fixed rank_type value "entry".
     */
    fun clickRank() = report("evt_tf_rank_tab_switch", "rank_type" to "entry")

    fun appBackground() = report("evt_tf_app_background")

    fun appForeground() = report("evt_tf_app_foreground")

    fun appClose() = report("evt_tf_app_close")

    /**
     * The difficulty string is passed through unchanged; callers decide its vocabulary.
     */
    fun selectDifficulty(difficulty: String) =
        report("evt_tf_select_difficulty", "difficulty" to difficulty)

    fun selectTheme(themeName: String) =
        report("evt_tf_select_theme", "theme_name" to themeName)

    fun clickFreeMode(difficulty: String) =
        report("evt_tf_click_free_mode", "difficulty" to difficulty)

    fun themeUnlock(themeName: String) =
        report("evt_tf_theme_unlock", "theme_name" to themeName)

    /**
     * Keys go to report in the order mode, difficulty, theme_name, matching the argument order.
     */
    fun gameStart(mode: String, difficulty: String, themeName: String) =
        report("evt_tf_game_start", "mode" to mode, "difficulty" to difficulty, "theme_name" to themeName)

    fun fragDrag() = report("evt_tf_frag_drag")

    fun fragCorrect() = report("evt_tf_frag_correct")

    fun fragWrong() = report("evt_tf_frag_wrong")

    fun gameExit(mode: String, difficulty: String) =
        report("evt_tf_game_exit", "mode" to mode, "difficulty" to difficulty)

    /**
     * The key is remain_time, not remainSeconds, and the value stays an Int count of seconds.
     */
    fun gameWin(mode: String, difficulty: String, remainSeconds: Int) =
        report(
            "evt_tf_game_win",
            "mode" to mode,
            "difficulty" to difficulty,
            "remain_time" to remainSeconds,
        )

    fun gameLose(mode: String, difficulty: String) =
        report("evt_tf_game_lose", "mode" to mode, "difficulty" to difficulty)

    // ---------------------------------------------------------------------
    // 棱镜
    // ---------------------------------------------------------------------

    fun prismPrivacyPopShow() = report("evt_tf_prism_privacy_pop_show")

    /**
     * Agree and cancel are separate events, so the outcome of the privacy popup is read from the
     * event name rather than from a parameter.
     */
    fun prismPrivacyAgree() = report("evt_tf_prism_privacy_agree")

    fun prismPrivacyCancel() = report("evt_tf_prism_privacy_cancel")

    fun prismCameraPermAllow() = report("evt_tf_prism_camera_perm_allow")

    fun prismCameraPermDeny() = report("evt_tf_prism_camera_perm_deny")

    /**
     * This is its own event and does not go through gameStart, so prism games are not counted
     * under evt_tf_game_start.
     */
    fun prismStartGame(difficulty: String) =
        report("evt_tf_prism_start_game", "difficulty" to difficulty)

    fun prismSwitchOff() = report("evt_tf_prism_switch_off")

    // ---------------------------------------------------------------------
    // 导出视频 / 分享
    // ---------------------------------------------------------------------

    fun exportVideoClick(mode: String) =
        report("evt_tf_export_video_click", "mode" to mode)

    /**
     * The caller measures the duration; elapsed_ms is forwarded as a Long and nothing is timed
     * here.
     */
    fun exportVideoSuccess(mode: String, elapsedMs: Long) =
        report("evt_tf_export_video_success", "mode" to mode, "elapsed_ms" to elapsedMs)

    fun exportVideoFail(errorCode: String) =
        report("evt_tf_export_video_fail", "error_code" to errorCode)

    fun clickShare(platform: String) =
        report("evt_tf_click_share", "platform" to platform)

    // ---------------------------------------------------------------------
    // 奖励 / 提示
    // ---------------------------------------------------------------------

    fun rewardUnlockPrism() = report("evt_tf_reward_unlock_prism_success")

    /** 使用提示。 */
    fun useHint() = report("evt_tf_use_hint")

    // ---------------------------------------------------------------------
    // 设置
    // ---------------------------------------------------------------------

    fun settingFontChange(fontSize: String) =
        report("evt_tf_setting_font_change", "font_size" to fontSize)

    /**
     * The flag is sent as a Boolean value under the key "dark".
     */
    fun settingDarkMode(dark: Boolean) =
        report("evt_tf_setting_darkmode", "dark" to dark)

    /**
     * Settings theme changes send an id under theme_id, while selectTheme and themeUnlock send a
     * name under theme_name.
     */
    fun settingThemeChange(themeId: String) =
        report("evt_tf_setting_theme_change", "theme_id" to themeId)

    // ---------------------------------------------------------------------
    // 设置：昵称 / 音频 / 性能模式 / 缓存 / 协议
    // ---------------------------------------------------------------------

    /** 昵称提交结果。 */
    fun nicknameSubmit(result: String) =
        report("evt_tf_nickname_submit", "result" to result)

    /** 昵称被拒及原因。 */
    fun nicknameReject(reason: String) =
        report("evt_tf_nickname_reject", "reason" to reason)

    /** 音频开关。 */
    fun settingAudioSwitch(audioType: String, status: Boolean) =
        report("evt_tf_setting_audio_switch", "audio_type" to audioType, "status" to status)

    /** 性能模式开关。 */
    fun settingPerfMode(on: Boolean) =
        report("evt_tf_setting_perf_mode", "on" to on)

    /** 清除缓存。 */
    fun cacheClear() = report("evt_tf_cache_clear")

    /** 隐私政策点击。 */
    fun privacyClick() = report("evt_tf_privacy_click")

    /** 用户协议点击。 */
    fun userAgreementClick() = report("evt_tf_user_agreement_click")

    // ---------------------------------------------------------------------
    // 检查更新
    // ---------------------------------------------------------------------

    /** 弹出更新提示。 */
    fun updateDialogShow(level: String, versionName: String) =
        report("evt_tf_update_dialog_show", "level" to level, "version" to versionName)

    /** 点击「立即更新」。 */
    fun updateClickUpdate(level: String, versionName: String) =
        report("evt_tf_update_click", "level" to level, "version" to versionName)

    /** 忽略本版本。 */
    fun updateIgnore(level: String, versionCode: Int) =
        report("evt_tf_update_ignore", "level" to level, "version_code" to versionCode)

    /** 安装包下载结果。 */
    fun updateDownloadResult(ok: Boolean, errorCode: String) =
        report("evt_tf_update_download", "ok" to ok, "error_code" to errorCode)

    /** 事件上报入口；当前不外发。 */
    @Suppress("unused")
    private fun report(event: String, vararg params: Pair<String, Any>) {
    }
}
