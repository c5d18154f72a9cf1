/*
 * Defines the four fixed themes and derives the default unlock set and default selection from
 * their defaultUnlocked flags; of falls back to SPRING for null or unknown ids.
 */
package cn.valviren.bizhichongyuan.core.theme

object ThemeCatalog {
    val SPRING = ThemeInfo("spring", "春日原野", 0xFF6FA86B.toInt(), 0xFF35573A.toInt(), 0xFFC8E3B4.toInt(), true)
    val SUMMER = ThemeInfo("summer", "夏日湖光", 0xFF4E9BB5.toInt(), 0xFF2C5566.toInt(), 0xFF9BD0E5.toInt(), false)
    val AUTUMN = ThemeInfo("autumn", "秋日晚风", 0xFFC98B5E.toInt(), 0xFF6E4630.toInt(), 0xFFF0C9A6.toInt(), true)
    val WINTER = ThemeInfo("winter", "冬夜星河", 0xFF5C6BA8.toInt(), 0xFF2E3560.toInt(), 0xFFBFC8F0.toInt(), true)

    val ALL = listOf(SPRING, SUMMER, AUTUMN, WINTER)
    val DEFAULT_UNLOCKED = ALL.filter { it.defaultUnlocked }.map { it.id }.toSet()
    /**
     * Takes the first entry in ALL order with the flag set, so SPRING; first throws if no theme is
     * flagged.
     */
    val DEFAULT_SELECTED = ALL.first { it.defaultUnlocked }.id

    fun of(id: String?): ThemeInfo = ALL.firstOrNull { it.id == id } ?: SPRING
    fun isUnlocked(id: String, unlocked: Set<String>): Boolean = unlocked.contains(id)
}
