/*
 * Holds a theme's id, display name, three packed color ints and default-unlock flag.
 */
package cn.valviren.bizhichongyuan.core.theme

data class ThemeInfo(
    val id: String,
    val name: String,
    val baseColor: Int,
    val deepColor: Int,
    val accentColor: Int,
    val defaultUnlocked: Boolean,
)
