/*
 * Builds a square ARGB tile by filling a base color and then painting each blob as a radial
 * gradient that runs from its color at the center to transparent at its radius. Positions and
 * radii are fractions of the tile size. Blobs paint in list order, with later ones on top.
 */
package cn.valviren.bizhichongyuan.core.anim

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader

/**
 * 程序化生成“辉光”平铺贴图：先铺单个基色，再叠若干带色辉光团。
 * 每个团是径向渐变（中心为团色、外缘透明），叠在底色之上构成柔和起伏的渐层；整套纯算，不依赖贴图资源。
 * 每个团在相邻 tile 位置也各画一份，平铺时跨边缘连续无接缝。
 */
object FlowTileFactory {

    /**
     * Only the RGB channels of color are used, and alpha supplies the center opacity: alpha 0.5
     * gives center alpha 127.
     */
    data class BlobSpec(val cx: Float, val cy: Float, val radius: Float, val color: Long, val alpha: Float)

    private data class Blob(val cx: Float, val cy: Float, val radius: Float, val color: Int)

    /** 生成 [sizePx]² 的 ARGB 贴图：先铺基色，再逐团叠径向渐变。 */
    fun create(baseColor: Int, blobs: List<BlobSpec>, sizePx: Int = 256): Bitmap {
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(baseColor)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        for (b in blobs) {
            val cx = b.cx * sizePx
            val cy = b.cy * sizePx
            val r = b.radius * sizePx
            val center = Color.argb(
                (b.alpha * 255).toInt(),
                Color.red(b.color.toInt()),
                Color.green(b.color.toInt()),
                Color.blue(b.color.toInt()),
            )
            // 平铺接缝处理：把每个团在 3×3 邻域（偏移 ±sizePx）各画一份，
            // 超出 tile 一侧的部分会从对侧补回，平铺时左右、上下边缘都连续。
            for (dx in -1..1) for (dy in -1..1) {
                // Example: with a 256 px tile, a blob at x 230.4 with radius 64 also gets a copy
                // at x -25.6, which covers the left edge up to x 38.4 and matches what spilled
                // past the right edge.
                val ox = cx + dx * sizePx
                val oy = cy + dy * sizePx
                // A new shader is needed for each copy because the gradient center moves with the
                // offset.
                paint.shader = RadialGradient(
                    ox, oy, r,
                    intArrayOf(center, Color.TRANSPARENT),
                    floatArrayOf(0f, 1f),
                    Shader.TileMode.CLAMP,
                )
                canvas.drawCircle(ox, oy, r, paint)
            }
        }
        return bitmap
    }
}
