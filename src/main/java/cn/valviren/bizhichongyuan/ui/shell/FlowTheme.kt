package cn.valviren.bizhichongyuan.ui.shell

import android.graphics.Bitmap

/**
 * Appearance data for the flowing background: a base texture plus the moving layers drawn over it.
 */
data class FlowTheme(
    val id: String,
    /** Base texture tiled over the screen. */
    val tile: Bitmap,
    /** Translucent layers drawn over the tile. */
    val layers: List<FlowLayer>,
)
