/*
 * Draws a small set of line icons on a Compose Canvas, each laid out on a 24-unit grid. Each icon
 * divides the canvas's shorter side by ICON_GRID to get the unit s and multiplies every grid
 * coordinate by it, so shapes scale with the modifier's size. Colors default to the current
 * MaterialTheme scheme and can be overridden per call.
 */
package cn.valviren.bizhichongyuan.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * Side length of the design grid. On a 48px square canvas s becomes 2, so grid point (7, 3) lands
 * at (14px, 6px). On a non-square canvas the icon fills a square at the top-left, sized by the
 * shorter side.
 */
private const val ICON_GRID = 24f

/** 奖杯：杯身 + 两侧把手 + 底座，单色线性 */
@Composable
fun TrophyIcon(
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    Canvas(modifier) {
        val s = size.minDimension / ICON_GRID
        // Stroke width is in dp and is not multiplied by s, so lines keep the same weight at any
        // icon size.
        val strokeWidth = 2.dp.toPx()
        val cap = StrokeCap.Round

        // 杯身：上方直边、下方圆角收口的闭合路径
        val cup = Path().apply {
            moveTo(7f * s, 3f * s)
            lineTo(17f * s, 3f * s)
            lineTo(17f * s, 9.4f * s)
            // Each quadratic curve rounds one bottom corner, turning the drop from y 9.4 into a
            // curve that ends 3 units inward at y 12.4.
            quadraticTo(17f * s, 12.4f * s, 14f * s, 12.4f * s)
            lineTo(10f * s, 12.4f * s)
            quadraticTo(7f * s, 12.4f * s, 7f * s, 9.4f * s)
            close()
        }
        drawPath(cup, color, style = Stroke(width = strokeWidth, cap = cap))

        // 左把手
        val leftHandle = Path().apply {
            moveTo(7f * s, 5.2f * s)
            // Both control points sit at x 4.2, so the handle bulges out to x 4.9 at its midpoint
            // (0.125·7 + 0.75·4.2 + 0.125·7) before returning to the cup wall at y 9.
            cubicTo(4.2f * s, 5.2f * s, 4.2f * s, 9f * s, 7f * s, 9f * s)
        }
        drawPath(leftHandle, color, style = Stroke(width = strokeWidth, cap = cap))

        // 右把手
        val rightHandle = Path().apply {
            moveTo(17f * s, 5.2f * s)
            cubicTo(19.8f * s, 5.2f * s, 19.8f * s, 9f * s, 17f * s, 9f * s)
        }
        drawPath(rightHandle, color, style = Stroke(width = strokeWidth, cap = cap))

        // 杯柄（与杯身连接的竖线）
        drawLine(color, Offset(12f * s, 12.4f * s), Offset(12f * s, 16f * s), strokeWidth = strokeWidth, cap = cap)
        // 底座：短横线
        drawLine(color, Offset(8.4f * s, 18.6f * s), Offset(15.6f * s, 18.6f * s), strokeWidth = strokeWidth, cap = cap)
        // A thinner 1.6dp bar at y 16 caps the stem where it ends, above the wider base line at y
        // 18.6.
        drawLine(color, Offset(9.6f * s, 16f * s), Offset(14.4f * s, 16f * s), strokeWidth = 1.6.dp.toPx(), cap = cap)
    }
}

/** 相机 - 圆角矩形机身 + 梯形顶部 + 镜头 + 快门旁小圆（装饰为稍淡） */
@Composable
fun CameraIcon(
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.primary,
) {
    Canvas(modifier) {
        val s = size.minDimension / ICON_GRID
        val strokeWidth = 2.dp.toPx()
        val cap = StrokeCap.Round

        // 机身：圆角矩形
        drawRoundRect(
            color = color,
            topLeft = Offset(3f * s, 7f * s),
            size = Size(18f * s, 11.5f * s),
            cornerRadius = CornerRadius(2.6f * s, 2.6f * s),
            style = Stroke(width = strokeWidth, cap = cap),
        )

        // 梯形：相机顶部
        val topShape = Path().apply {
            // The trapezoid starts and ends on y 7, the body's top edge, and is left open, so no
            // extra stroke is drawn along that edge.
            moveTo(8.6f * s, 7f * s)
            lineTo(9.4f * s, 4.8f * s)
            lineTo(14.6f * s, 4.8f * s)
            lineTo(15.4f * s, 7f * s)
        }
        drawPath(topShape, color, style = Stroke(width = strokeWidth, cap = cap))

        // 镜头：圆环
        drawCircle(
            color = color,
            radius = 2.9f * s,
            center = Offset(12f * s, 12.4f * s),
            style = Stroke(width = strokeWidth, cap = cap),
        )
        // 快门按钮（右上小圆，60% 不透明度）
        drawCircle(
            color = color.copy(alpha = 0.6f),
            radius = 0.7f * s,
            center = Offset(18.2f * s, 9.4f * s),
            style = Fill,
        )
    }
}

/** 左箭头 < */
@Composable
fun ChevronLeftIcon(
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    Canvas(modifier) {
        val s = size.minDimension / ICON_GRID
        val path = Path().apply {
            // The two chevrons mirror each other about x 12 (14.5 + 9.5 = 24 and 8.5 + 15.5 = 24).
            // Each spans y 6 to 18, which centers it on the grid.
            moveTo(14.5f * s, 6f * s)
            lineTo(8.5f * s, 12f * s)
            lineTo(14.5f * s, 18f * s)
        }
        drawPath(path, color, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round))
    }
}

/** 右箭头 > */
@Composable
fun ChevronRightIcon(
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    Canvas(modifier) {
        val s = size.minDimension / ICON_GRID
        val path = Path().apply {
            moveTo(9.5f * s, 6f * s)
            lineTo(15.5f * s, 12f * s)
            lineTo(9.5f * s, 18f * s)
        }
        drawPath(path, color, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round))
    }
}
