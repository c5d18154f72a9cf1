/*
 * Runs a live wallpaper whose engine fills the screen with a paper-coloured background and three
 * centred lines of placeholder text, and reacts to double taps. The framework's visibility,
 * surface-change and redraw-needed callbacks all route into drawOnce, which draws only while the
 * visible flag is set. Touch events are enabled when the engine is built, so onTouchEvent receives
 * presses. A second press within 300 ms of the previous one logs the tap position and redraws.
 */
package cn.valviren.bizhichongyuan.core.wallpaper

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.service.wallpaper.WallpaperService
import android.util.Log
import android.view.MotionEvent
import android.view.SurfaceHolder

/**
 * 动态壁纸骨架：Engine 骨架 + 桌面画布占位 + 双击空白处钩子。
 */
class WallpaperEngineService : WallpaperService() {

    companion object {
        private const val TAG = "BZCY-Wallpaper"
    }

    /**
     * Each call builds a new engine, so each wallpaper instance keeps its own tap time and
     * visibility flag.
     */
    override fun onCreateEngine(): Engine = SkeletonEngine()

    /** 骨架引擎：背景填充 + 占位文字 + 双击钩子。 */
    private inner class SkeletonEngine : Engine() {

        private val handler = Handler(Looper.getMainLooper())
        // Event time of the previous press in milliseconds; it starts at 0, so the first press
        // counts as a double tap only if its event time is below 300.
        private var lastTapAt = 0L
        // Starts false, so surface callbacks that arrive before the first visibility report draw
        // nothing.
        private var visible = false

        private val bg = Paint().apply { color = Color.parseColor("#F4F1EA") }   // 宣纸底
        private val title = Paint().apply {
            color = Color.parseColor("#3A3A35"); textSize = 64f; isAntiAlias = true
            textAlign = Paint.Align.CENTER
        }
        private val hint = Paint().apply {
            color = Color.parseColor("#8A867C"); textSize = 34f; isAntiAlias = true
            textAlign = Paint.Align.CENTER
        }

        init {
            // 触摸事件：onTouchEvent 自定义双击检测（见 onTouchEvent 注释）
            setTouchEventsEnabled(true)
        }

        override fun onVisibilityChanged(visible: Boolean) {
            this.visible = visible
            if (visible) drawOnce()                       // 切到前台时补一帧
        }

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            drawOnce()
        }

        override fun onSurfaceRedrawNeeded(holder: SurfaceHolder) = drawOnce()

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            // A null token removes every pending callback and message on this handler.
            handler.removeCallbacksAndMessages(null)
        }

        /**
         * 双击空白处钩子：目前只打日志并重绘一帧。
         *
         * 双击检测：两次按下的间隔小于 300ms 视为双击。
         */
        override fun onTouchEvent(event: MotionEvent) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    val now = event.eventTime
                    // Presses at 1000 and 1250 give 250 < 300, a double tap; because every press
                    // updates lastTapAt, a third press at 1400 also counts.
                    if (now - lastTapAt < 300L) {
                        Log.d(TAG, "double-tap at (${event.x}, ${event.y}) -> open compose (TODO)")
                        drawOnce()
                    }
                    lastTapAt = now
                }
            }
        }

        private fun drawOnce() {
            if (!visible) return
            val holder = surfaceHolder
            var canvas: Canvas? = null
            try {
                // On a null canvas the return skips drawing, and the finally block then finds no
                // canvas to post.
                canvas = holder.lockCanvas() ?: return
                val w = canvas.width.toFloat()
                val h = canvas.height.toFloat()
                canvas.drawRect(0f, 0f, w, h, bg)
                // Baselines are fractions of the height: on a 2000 px canvas the lines sit at 840,
                // 1000 and 1120.
                canvas.drawText("壁纸重圆", w / 2, h * 0.42f, title)
                canvas.drawText("桌面布片态（骨架占位）", w / 2, h * 0.5f, hint)
                canvas.drawText("双击空白处 → 拼合（待接入）", w / 2, h * 0.56f, hint)
            } catch (e: Exception) {
                Log.w(TAG, "draw failed", e)
            } finally {
                // lockCanvas 返回 null 时 canvas 为 null，跳过 unlock；unlock 抛出的异常被忽略
                canvas?.let { runCatching { holder.unlockCanvasAndPost(it) } }
            }
        }
    }
}
