/*
 * Groups fixed-text Compose content lambdas that callers pass into button and dialog slots. The
 * RowScope receiver matches the content parameter of Material3 buttons, so each value can be
 * handed over as it is.
 */
package cn.valviren.bizhichongyuan.ui.screen.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

object HomeButtonLabels {
    internal val enableInSystem: @Composable RowScope.() -> Unit = {
        Text("去系统壁纸里启用")
    }
    internal val preview: @Composable RowScope.() -> Unit = {
        Text("先预览效果")
    }
    internal val openPuzzle: @Composable RowScope.() -> Unit = {
        Text("打开拼合（占位）")
    }
    internal val settings: @Composable RowScope.() -> Unit = {
        Text("设置")
    }
}

object ConsentDialogLabels {
    internal val agree: @Composable RowScope.() -> Unit = {
        Text("同意并进入")
    }
    internal val exit: @Composable RowScope.() -> Unit = {
        Text("退出")
    }
    /**
     * Unlike the button labels, this has no RowScope receiver, so it fits a plain title slot. Full
     * width is needed so that TextAlign.Center centers the text across the dialog rather than
     * within the text's own width.
     */
    internal val title: @Composable () -> Unit = {
        Text(
            "用户协议 & 隐私协议",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center
        )
    }
}
