/*
 * Renders a static settings page: a heading, a fixed version line, a note listing settings still
 * to come, and a back button; it keeps no state.
 */
package cn.valviren.bizhichongyuan.ui.screen.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 设置页占位页面。
 *
 * 这里只提供返回入口。
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
) {
    // Children stack from the top-left, 12dp apart, inside a 24dp inset that fills the available
    // space.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = "设置", style = MaterialTheme.typography.headlineSmall)
        Text(text = "版本 1.0.0（1000000）")
        Text(text = "散布区域、透明度、作品集、半成品抽屉等设置项随 WP20.4 落地。")
        // Tapping only calls onBack; leaving the screen is up to the caller.
        TextButton(onClick = onBack) {
            Text(text = "返回")
        }
    }
}
