package cn.valviren.bizhichongyuan.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import cn.valviren.bizhichongyuan.ui.theme.InkPrimary
import cn.valviren.bizhichongyuan.ui.theme.RewardGold

/**
 * 首页的插画，以 Canvas 纯代码绘制，不依赖任何位图。
 *
 * 3x3 九个圆角格共用一幅山水：暖色调天空 + 远近错落的山脊 + 金色晨阳。
 * 中央一格被托起并轻微倾斜，其余格子带实底落影。颜色取自主题。
 *
 * @param lift 为 true 时中央格循环起伏；为 false 时停在固定的静息态。
 */
@Composable
fun FragmentHero(modifier: Modifier = Modifier, lift: Boolean = true) {
    val colors = MaterialTheme.colorScheme

    // 按当前配色派生的暖调（用于渐变）。
    val warmLight = lerp(colors.primary, Color.White, 0.34f)   // 天空最上沿
    val warmSoft  = lerp(colors.primary, Color.White, 0.66f)   // 最浅暖面（天空中段）
    val sunColor  = lerp(RewardGold, Color.White, 0.26f)       // 天空下段的暖金
    val gold      = lerp(RewardGold, Color.White, 0.04f)       // 晨阳与金雾

    // 山脊分三层，由远及近、由浅到深，颜色由主色向 InkPrimary 混合。
    val inkFar  = lerp(colors.primary, InkPrimary, 0.30f)
    val inkMid  = lerp(colors.primary, InkPrimary, 0.52f)
    val inkNear = lerp(colors.primary, InkPrimary, 0.74f)

    // 中央格的起伏动画。
    // lift 为 false 时不起播（liftState = null → 渲染用固定的静息态）。
    val liftState: State<Float>? = if (lift) {
        rememberInfiniteTransition(label = "fragmentHero")
            .animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = 4800, easing = FastOutSlowInEasing),
                    repeatMode = RepeatMode.Reverse,
                ),
                label = "lift",
            )
    } else {
        null
    }

    // 预计算所有不随动画变化的 Path / Brush（drawWithCache + remember）。
    // key 为参与绘制的派生色与动画状态；尺寸变化时 drawWithCache 自行重建缓存。
    val cacheBlock = remember<CacheDrawScope.() -> DrawResult>(
        warmLight, warmSoft, inkFar, inkMid, inkNear, liftState,
    ) {
        {
            // The art is a square as wide as the shorter side, anchored at the top-left corner. On
            // a 300x200 area, side is 200, and the right 100 pixels stay blank.
            val side = minOf(size.width, size.height)

            // 3x3 九个圆角格：每格边长为短边的三分之一，四周各留半个间距。
            val cellSize = side / 3f
            // With side 200, cellSize is about 66.7, gap about 4.67 and corner radius about 11.3
            // pixels.
            val gap = cellSize * 0.07f
            val radius = cellSize * 0.17f
            // Index runs row by row. For example, index 5 gives col 2 and row 1, so the cell
            // starts at (133.3, 66.7). Each edge is then inset by half a gap, which leaves one
            // full gap between neighbours.
            val boardCells = List(9) { index ->
                val col = index % 3
                val row = index / 3
                val left = col * cellSize
                val top = row * cellSize
                Rect(
                    left = left + gap / 2f,
                    top = top + gap / 2f,
                    right = left + cellSize - gap / 2f,
                    bottom = top + cellSize - gap / 2f,
                )
            }
            // These rounded-rect paths are built once per cache and reused every frame as clip
            // regions.
            val boardPaths = boardCells.map { cell ->
                Path().apply { addRoundRect(RoundRect(cell, CornerRadius(radius))) }
            }

            // 山脊：wave 为山脊基线高度，amp 为起伏幅度（均按短边比例）。
            fun hillPath(wave: Float, amp: Float): Path = Path().apply {
                // For wave 0.60 and amp 0.075, the ridge starts at 0.60 of side. The first curve's
                // controls pull it up to 0.525 and down to 0.66. The path then closes along the
                // bottom edge, so the fill covers everything below the ridge.
                val ridge = side * wave
                moveTo(0f, ridge)
                cubicTo(side * 0.20f, side * (wave - amp), side * 0.38f, side * (wave + amp * 0.8f), side * 0.56f, ridge)
                cubicTo(
                    side * 0.72f, side * (wave - amp * 0.7f),
                    side * 0.86f, side * (wave + amp * 0.5f),
                    side, side * (wave - amp * 0.25f),
                )
                lineTo(side, side)
                lineTo(0f, side)
                close()
            }

            // The hills are painted in list order, far to near, so each nearer and darker ridge
            // overlaps the one behind it.
            val hills = listOf(
                hillPath(0.60f, 0.075f) to inkFar,
                hillPath(0.71f, 0.065f) to inkMid,
                hillPath(0.83f, 0.055f) to inkNear,
            )

            // 晨阳中心。
            val sunCenter = Offset(side * 0.72f, side * 0.27f)

            // 左上角一道极淡的斜向光带。
            val wind = Path().apply {
                // This is a thin quadrilateral band in the upper-left corner, rising from left to
                // right.
                moveTo(side * 0.04f, side * 0.20f)
                lineTo(side * 0.30f, side * 0.03f)
                lineTo(side * 0.39f, side * 0.06f)
                lineTo(side * 0.13f, side * 0.24f)
                close()
            }
            val windColor = Color.White.copy(alpha = 0.14f)
            val shadowColor = Color.Black.copy(alpha = 0.06f)
            // No stop is set past 0.66, so the lower part of the sky keeps sunColor.
            val landBrush = Brush.verticalGradient(
                0f to warmLight,
                0.28f to warmSoft,
                0.5f to sunColor,
                0.66f to sunColor,
            )
            // 晨阳周围的柔光
            val skyGlowBrush = Brush.radialGradient(
                colors = listOf(gold.copy(alpha = 0.60f), gold.copy(alpha = 0f)),
                center = sunCenter,
                radius = side * 0.40f,
            )
            // 中部暖光带：由透明渐到淡金。
            val glowBrush = Brush.verticalGradient(
                0f to Color.Transparent,
                1f to gold.copy(alpha = 0.28f),
                startY = side * 0.42f,
                endY = side * 0.62f,
            )
            // These dp values are turned into pixels once per cache build, using the current
            // density.
            val shadowOffset = 1.4.dp.toPx()
            val breathLift = 9.dp.toPx()
            val rimStrokeWidth = 1.dp.toPx()

            // liftState is read here in the draw phase. Each animation frame therefore only
            // redraws with cached paths and brushes; it does not rebuild them.
            onDrawBehind {
                // When lift is false, t is fixed at 0.35. When lift is true, t eases from 0 to 1
                // over 4800 ms and back again.
                val t = liftState?.value ?: 0.35f
                // Every cell redraws the whole side-by-side landscape and clips it to its own
                // region. That is how the nine tiles show slices of one shared picture.
                fun drawLand() {
                    drawRect(landBrush, size = Size(side, side))
                    // The circle radius matches the brush radius of 0.40 side, so the glow fades
                    // to fully transparent right at the circle's edge.
                    drawCircle(skyGlowBrush, radius = side * 0.40f, center = sunCenter)
                    // The solid sun disk is 0.115 of side, which is 23 pixels when side is 200.
                    drawCircle(gold, radius = side * 0.115f, center = sunCenter)
                    drawRect(
                        brush = glowBrush,
                        topLeft = Offset(0f, side * 0.42f),
                        size = Size(side, side * 0.2f),
                    )
                    for ((hill, color) in hills) {
                        drawPath(hill, color)
                    }
                    drawPath(wind, windColor)
                }

                // Cells are painted in index order. Cells 5 to 8 therefore paint over any part of
                // the centre cell's shadow that reaches them.
                boardPaths.forEachIndexed { index, region ->
                    val cell = boardCells[index]
                    // Index 4 is row 1, column 1, the middle of the grid.
                    if (index == 4) {
                        // 中央格被托起：不画实底落影，改画随起伏变化的阴影。
                        val focusShift = -(breathLift * t)

                        // 倾斜：绕格子中心轻转。
                        withTransform({ rotate(degrees = -3.4f * t, pivot = cell.center) }) {
                            // 三层阴影：越外层越大越淡。
                            repeat(3) { i ->
                                val spread = (2.6f * i + 1.5f) * t
                                // Spread and offsets here are raw pixels scaled by t. At t equal
                                // to 1, layer 0 spreads 1.5 and shifts down 4 at alpha 0.075,
                                // while layer 2 spreads 6.7 and shifts down 3.2 at alpha about
                                // 0.031. At t equal to 0 every layer collapses onto the cell at
                                // alpha 0.35 times its base.
                                drawRoundRect(
                                    color = Color.Black.copy(alpha = (0.075f - 0.022f * i) * (0.65f * t + 0.35f)),
                                    topLeft = cell.topLeft + Offset(-spread, (2.2f * i + 5.5f) * t - spread),
                                    size = Size(cell.width + 2 * spread, cell.height + 2 * spread),
                                    cornerRadius = CornerRadius(radius + spread),
                                )
                            }

                            // The shadows sit outside this translate, so they stay in place while
                            // the tile and its picture rise by up to 9 dp. The gap between them is
                            // what makes the tile look lifted.
                            translate(top = focusShift) {
                                // The clip region moves with the translate too. The centre tile
                                // keeps showing its own slice of the landscape, only higher.
                                clipPath(region) { drawLand() }
                                // Rim alpha goes from 0.18 at rest to 0.40 at full lift. At the
                                // fixed t of 0.35, it is 0.257.
                                drawRoundRect(
                                    color = Color.White.copy(alpha = 0.18f + 0.22f * t),
                                    topLeft = cell.topLeft,
                                    size = cell.size,
                                    cornerRadius = CornerRadius(radius),
                                    style = Stroke(width = rimStrokeWidth),
                                )
                            }
                        }
                    } else {
                        // 其余格子：先画下移的实底落影。
                        drawRoundRect(
                            color = shadowColor,
                            topLeft = cell.topLeft + Offset(0f, shadowOffset),
                            size = cell.size,
                            cornerRadius = CornerRadius(radius),
                        )
                        // The shadow is drawn before the clipped landscape and shifted 1.4 dp
                        // down. Only a thin strip shows below each cell.
                        clipPath(region) { drawLand() }
                    }
                }
            }
        }
    }

    // The Spacer has no content size of its own, so the size comes from modifier. At zero size,
    // side is 0 and nothing is drawn.
    Spacer(modifier.drawWithCache(cacheBlock))
}
