/*
 * Supplies per-season light and dark blob lists for FlowTileFactory, and a modifier that paints a
 * moving background from a FlowTheme's tile bitmap. Each list holds three blobs, and a season's
 * dark list keeps the light list's first three arguments while changing the colour and last value.
 * The modifier builds one repeating bitmap-shader paint per theme layer once per draw cache. On
 * each draw it asks FlowMath for every layer's offset, scale and alpha at the current clock time
 * and fills the whole area, layer by layer.
 */
package cn.valviren.bizhichongyuan.ui.shell

import android.graphics.BitmapShader
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.os.SystemClock
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.nativeCanvas
import cn.valviren.bizhichongyuan.core.anim.FlowMath
import cn.valviren.bizhichongyuan.core.anim.FlowTileFactory

/** 春季主题：3 个浅色色块。 */
internal fun springBlobs(): List<FlowTileFactory.BlobSpec> = listOf(
    FlowTileFactory.BlobSpec(0.20f, 0.30f, 0.45f, 0xFFD8E8C8, 0.5f),
    FlowTileFactory.BlobSpec(0.75f, 0.70f, 0.40f, 0xFFF6DDE2, 0.4f),
    FlowTileFactory.BlobSpec(0.55f, 0.15f, 0.30f, 0xFFE3F0DA, 0.45f)
)

/** 夏日主题：3 个浅色色块。 */
internal fun summerBlobs(): List<FlowTileFactory.BlobSpec> = listOf(
    FlowTileFactory.BlobSpec(0.25f, 0.35f, 0.45f, 0xFFD9EBCE, 0.5f),
    FlowTileFactory.BlobSpec(0.70f, 0.75f, 0.40f, 0xFFCFE7DC, 0.4f),
    FlowTileFactory.BlobSpec(0.60f, 0.20f, 0.30f, 0xFFE9F3D9, 0.45f)
)

/** 秋日主题：3 个浅色色块。 */
internal fun autumnBlobs(): List<FlowTileFactory.BlobSpec> = listOf(
    FlowTileFactory.BlobSpec(0.20f, 0.30f, 0.45f, 0xFFF2E0C8, 0.5f),
    FlowTileFactory.BlobSpec(0.75f, 0.70f, 0.40f, 0xFFEFD6C0, 0.4f),
    FlowTileFactory.BlobSpec(0.55f, 0.15f, 0.30f, 0xFFF5E8D0, 0.45f)
)

/** 冬日主题：3 个浅色色块。 */
internal fun winterBlobs(): List<FlowTileFactory.BlobSpec> = listOf(
    FlowTileFactory.BlobSpec(0.20f, 0.30f, 0.45f, 0xFFDBE6EE, 0.5f),
    FlowTileFactory.BlobSpec(0.75f, 0.70f, 0.40f, 0xFFE4EBF2, 0.4f),
    FlowTileFactory.BlobSpec(0.55f, 0.15f, 0.30f, 0xFFD5E2EC, 0.45f)
)

/**
 * 暗模式色块组：圆心坐标与亮模式一致，颜色为深色调。
 */

/** 春季-暗：3 个深色色块。 */
internal fun springBlobsDark(): List<FlowTileFactory.BlobSpec> = listOf(
    FlowTileFactory.BlobSpec(0.20f, 0.30f, 0.45f, 0xFF1D2A24, 0.55f),
    FlowTileFactory.BlobSpec(0.75f, 0.70f, 0.40f, 0xFF231E27, 0.45f),
    FlowTileFactory.BlobSpec(0.55f, 0.15f, 0.30f, 0xFF17251C, 0.5f)
)

/** 夏日-暗：3 个深色色块。 */
internal fun summerBlobsDark(): List<FlowTileFactory.BlobSpec> = listOf(
    FlowTileFactory.BlobSpec(0.25f, 0.35f, 0.45f, 0xFF17242A, 0.55f),
    FlowTileFactory.BlobSpec(0.70f, 0.75f, 0.40f, 0xFF15242A, 0.45f),
    FlowTileFactory.BlobSpec(0.60f, 0.20f, 0.30f, 0xFF181F22, 0.50f)
)

/** 秋日-暗：3 个深色色块。 */
internal fun autumnBlobsDark(): List<FlowTileFactory.BlobSpec> = listOf(
    FlowTileFactory.BlobSpec(0.20f, 0.30f, 0.45f, 0xFF2A2119, 0.55f),
    FlowTileFactory.BlobSpec(0.75f, 0.70f, 0.40f, 0xFF241C20, 0.45f),
    FlowTileFactory.BlobSpec(0.55f, 0.15f, 0.30f, 0xFF281F16, 0.50f)
)

/** 冬日-暗：3 个深色色块。 */
internal fun winterBlobsDark(): List<FlowTileFactory.BlobSpec> = listOf(
    FlowTileFactory.BlobSpec(0.20f, 0.30f, 0.45f, 0xFF18202E, 0.55f),
    FlowTileFactory.BlobSpec(0.75f, 0.70f, 0.40f, 0xFF1C2231, 0.45f),
    FlowTileFactory.BlobSpec(0.55f, 0.15f, 0.30f, 0xFF161C29, 0.50f)
)

/**
 * 多层流动渐变背景：[theme] 的每层用独立平铺着色器，逐层平移 + 伸缩 + alpha 摇摆。
 *
 * 每层着色器经 shader 本地矩阵（[Matrix.postTranslate] + [Matrix.postScale]，[Shader.setLocalMatrix] 应用）循环平移，
 * 平铺模式为重复；伸缩与 alpha 由 [FlowMath] 按时间计算。
 *
 * 每次重绘复用缓存的 [Paint]/[Matrix]。
 *
 * 时间来自 [android.os.SystemClock.elapsedRealtime]。在绘制回调中读取 `tick.value`，
 * 使绘制阶段对该状态的变化敏感，每次 tick 变化都会重绘。
 *
 * @param theme 当前流动主题（平铺位图 + 每层运动预设）。
 * @param tick tick 状态；绘制时读取以驱动重绘。
 */
fun Modifier.flowGradient(theme: FlowTheme, tick: State<Long>): Modifier = drawWithCache {
    // Built once per cache, not per frame; tick is read only inside onDrawBehind below, so tick
    // changes redraw without rebuilding these paints and shaders.
    val matrix = Matrix()
    val layers = theme.layers
    // 每层预建可复用的 Paint，每次重绘只更新着色器状态。
    val layerPaints = layers.map { layer ->
        Paint().apply {
            isAntiAlias = false
            isDither = true
            // Every layer samples the same tile bitmap; REPEAT on both axes makes any offset show
            // a seamless tiling.
            shader = BitmapShader(theme.tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        }
    }
    // The tile size is the wrap period: under repeat tiling a shift by a whole tile looks
    // identical, so offsets can stay within one tile without a visible jump.
    val tileW = theme.tile.width.toFloat()
    val tileH = theme.tile.height.toFloat()

    onDrawBehind {
        // Read only to subscribe this draw to tick; the value is ignored, and time comes from the
        // clock on the next line, shared by all layers in the frame.
        tick.value
        val nowMs = SystemClock.elapsedRealtime()
        val canvas = drawContext.canvas.nativeCanvas
        layers.forEachIndexed { i, layer ->
            val paint = layerPaints[i]
            val shader = paint.shader ?: return@forEachIndexed
            val tx = FlowMath.wrapOffset(nowMs, layer.speedX, tileW)
            val ty = FlowMath.wrapOffset(nowMs, layer.speedY, tileH)
            val scale = FlowMath.scaleAt(nowMs, layer.baseScale, layer.scaleAmp)
            // One matrix serves all layers, so it is cleared first; otherwise each layer's
            // translate and scale would stack onto the previous layer's.
            matrix.reset()
            matrix.postTranslate(tx, ty)
            // Scaling after translating also scales the offset, about the origin: tx = 10 with
            // scale 2 moves the pattern 20 pixels.
            matrix.postScale(scale, scale)
            shader.setLocalMatrix(matrix)
            val alpha = FlowMath.alphaAt(nowMs, layer.baseAlpha, layer.alphaAmp)
            // Truncates toward zero, so alpha 0.5 gives 127.
            paint.alpha = (alpha * 255).toInt()
            // Each layer covers the full area over those already drawn, so list order is
            // back-to-front order.
            canvas.drawRect(
                0f, 0f,
                size.width, size.height,
                paint,
            )
        }
    }
}
