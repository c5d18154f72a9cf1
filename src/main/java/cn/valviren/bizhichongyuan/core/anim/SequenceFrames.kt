package cn.valviren.bizhichongyuan.core.anim

/** 默认主题 id。 */
const val DEFAULT_THEME_ID = "summer"
