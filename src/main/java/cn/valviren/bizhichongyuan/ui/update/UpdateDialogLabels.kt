/*
 * Supplies fixed Chinese button-label content for an update dialog as reusable composable lambdas.
 */
package cn.valviren.bizhichongyuan.ui.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object UpdateDialogLabels {

    /**
     * The RowScope receiver matches a Material 3 button's content slot.
     */
    internal val later: @Composable RowScope.() -> Unit = {
        Text(text = "稍后再说")
    }

    internal val skip: @Composable RowScope.() -> Unit = {
        Text(text = "跳过此版本")
    }
}
