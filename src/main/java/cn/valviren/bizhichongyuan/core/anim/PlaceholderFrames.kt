/*
 * Builds a looping placeholder animation up front. Each frame is painted once into a square
 * ARGB_8888 bitmap and kept in a list, so frame lookups only index memory. Each frame fills the
 * base color, then draws a soft radial highlight whose centre circles the middle, then a faint
 * sweep band that advances with the frame.
 */
package cn.valviren.bizhichongyuan.core.anim

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import kotlin.math.cos
import kotlin.math.sin

/**
 * 占位自绘帧源：缓动的径向高光 + 极慢扫光。
 */
class PlaceholderFrames(
    override val frames: Int = 30,
    private val sizePx: Int = 128,
    baseColor: Int = Color.rgb(146, 188, 142),
) : FrameSource {

    private val bitmaps: List<Bitmap> = (0 until frames).map { render(it, baseColor) }

    /**
     * Wraps any index, including a negative one, into range: with 30 frames, index -1 returns
     * frame 29.
     */
    override fun frame(index: Int): Bitmap =
        bitmaps[((index % frames) + frames) % frames]

    private fun render(i: Int, base: Int): Bitmap {
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(base)
        // t goes from 0 toward 1 across the frames, giving one orbit and one sweep per loop.
        val t = i.toFloat() / frames
        // 缓动光晕：中心绕圈
        val cx = sizePx * (0.5f + 0.28f * sin(2f * Math.PI.toFloat() * t))
        val cy = sizePx * (0.5f + 0.28f * cos(2f * Math.PI.toFloat() * t))
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.shader = RadialGradient(
            cx, cy, sizePx * 0.42f,
            intArrayOf(Color.argb(110, 255, 250, 224), Color.TRANSPARENT),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP
        )
        canvas.drawPaint(p)
        // 极慢扫光
        p.shader = SweepGradient(
            sizePx / 2f, sizePx / 2f,
            intArrayOf(Color.TRANSPARENT, Color.argb(38, 255, 255, 255), Color.TRANSPARENT),
            floatArrayOf(t, (t + 0.125f).coerceAtMost(1f), (t + 0.25f).coerceAtMost(1f))
        )
        canvas.drawPaint(p)
        return bmp
    }
}
