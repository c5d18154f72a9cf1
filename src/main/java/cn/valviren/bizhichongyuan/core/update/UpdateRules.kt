package cn.valviren.bizhichongyuan.core.update

/**
 * 应用更新纯逻辑（无 Android 依赖）。
 * 版本号规则：int = major*1_000_000 + minor*1_000 + patch。
 * 路由逻辑：
 *   - [versionToCode]：parse "1.2.3" → int。
 *   - [determineLevel]：后端未传时按版本号差距兜底。
 *   - [shouldShowDialog]：综合 updateLevel / 忽略值 / 每日提醒决策。
 *   - [needUpdate]：版本号是否高于本地（与后端 update 字段叠加后兜底）。
 */
object UpdateRules {

    /**
     * Missing or non-numeric parts count as 0, e.g. "1.2.3" → 1_002_003 and "2.10" → 2_010_000.
     * Minor and patch must stay below 1000, or they spill into the next field.
     */
    fun versionToCode(versionName: String): Int {
        val parts = versionName.trim().split(".")
        val major = parts.getOrNull(0)?.toIntOrNull() ?: 0
        val minor = parts.getOrNull(1)?.toIntOrNull() ?: 0
        val patch = parts.getOrNull(2)?.toIntOrNull() ?: 0
        return major * 1_000_000 + minor * 1_000 + patch
    }

    fun versionParts(versionName: String): List<Int> {
        val parts = versionName.trim().split(".")
        return listOf(
            parts.getOrNull(0)?.toIntOrNull() ?: 0,
            parts.getOrNull(1)?.toIntOrNull() ?: 0,
            parts.getOrNull(2)?.toIntOrNull() ?: 0,
        )
    }

    /**
     * 后端没提供 updateLevel 时的本地兜底：
     * - force=true → CRITICAL；
     * - 服务端 major 版本更高 → CRITICAL；
     * - 服务端 minor 版本更高 → MAJOR；
     * - 其余 → MINOR。
     */
    fun determineLevel(
        force: Boolean,
        localVersionName: String,
        serverVersionName: String,
        serverLevel: String? = null,
    ): UpdateLevel {
        // A recognized server level overrides both force and the version comparison.
        UpdateLevel.ofWire(serverLevel)?.let { return it }
        if (force) return UpdateLevel.CRITICAL
        val local = versionParts(localVersionName)
        val server = versionParts(serverVersionName)
        return when {
            server[0] > local[0] -> UpdateLevel.CRITICAL
            server[1] > local[1] -> UpdateLevel.MAJOR
            else -> UpdateLevel.MINOR
        }
    }

    /**
     * 是否应该弹出更新对话框。
     * @param level 当前更新级别
     * @param hasUpdate 后端 update 字段
     * @param ignoredVersionCode 用户上次"稍后"忽略的 versionCode
     * @param serverVersionCode 服务端 versionCode
     * @param lastMajorRemindDate 上次提醒 MAJOR 的日期；非该日才再提醒 MAJOR
     * @param today 本地今日
     */
    fun shouldShowDialog(
        level: UpdateLevel,
        hasUpdate: Boolean,
        ignoredVersionCode: Int,
        serverVersionCode: Int,
        lastMajorRemindDate: String?,
        today: String,
    ): Boolean {
        if (!hasUpdate) return false
        // Checked before the ignored-version test, so "later" never suppresses a CRITICAL dialog.
        if (level == UpdateLevel.CRITICAL) return true
        // 同一 versionCode 已"稍后"过，本次完全不再弹窗
        if (ignoredVersionCode == serverVersionCode) return false
        return when (level) {
            UpdateLevel.CRITICAL -> true
            // The dates are compared as plain strings. A null last date always shows the dialog,
            // and a reminder already given today is not repeated.
            UpdateLevel.MAJOR -> lastMajorRemindDate != today
            UpdateLevel.MINOR -> false
        }
    }

    /** 后端 update 为 true 且服务端 versionCode 高于本地时需要更新 */
    fun needUpdate(localVersionCode: Int, update: Boolean, serverVersionCode: Int): Boolean =
        update && serverVersionCode > localVersionCode
}
