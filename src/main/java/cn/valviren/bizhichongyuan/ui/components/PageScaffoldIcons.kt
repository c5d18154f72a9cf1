/*
 * Holds a preset back-arrow slot lambda that draws the left chevron at 22dp in its default color.
 */
package cn.valviren.bizhichongyuan.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object PageScaffoldIcons {
    internal val backChevron: @Composable () -> Unit = {
        ChevronLeftIcon(Modifier.size(size = 22.dp))
    }
}
