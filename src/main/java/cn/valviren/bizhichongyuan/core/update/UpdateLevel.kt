package cn.valviren.bizhichongyuan.core.update

/**
 * 应用更新强度：决定弹窗阻断程度。
 * wire 为服务端 updateLevel 字段的取值。
 */
enum class UpdateLevel(val wire: String) {
    CRITICAL("critical"),   // 强更：始终弹窗
    MAJOR("major"),         // 重要：每天只提醒一次
    MINOR("minor");         // 小更：不主动弹窗

    companion object {
        /**
         * Trimmed and case-insensitive, so " Major " gives MAJOR; null or unknown values give
         * null.
         */
        fun ofWire(raw: String?): UpdateLevel? = entries.firstOrNull {
            it.wire.equals(raw?.trim(), ignoreCase = true)
        }
    }
}
