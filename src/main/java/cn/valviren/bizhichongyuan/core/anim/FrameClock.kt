/*
 * Counts animation ticks for Compose. Each function holds a Long in remembered state and
 * increments it every FrameMath.intervalMs(fps) milliseconds inside a LaunchedEffect keyed on fps.
 * rememberFrameTick reads the value, so its caller recomposes on every tick;
 * rememberFrameTickState returns the State so it can be read later.
 */
package cn.valviren.bizhichongyuan.core.anim

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay

@Composable
fun rememberFrameTick(fps: Int = FrameMath.FPS_NORMAL): Long {
    var tick by remember { mutableLongStateOf(0L) }
    // A new fps value restarts the loop without resetting the count.
    LaunchedEffect(fps) {
        val interval = FrameMath.intervalMs(fps).toLong()
        while (true) {
            delay(interval)
            tick = tick + 1
        }
    }
    return tick
}

@Composable
fun rememberFrameTickState(fps: Int = FrameMath.FPS_NORMAL): State<Long> {
    val state = remember { mutableLongStateOf(0L) }
    LaunchedEffect(fps) {
        val interval = FrameMath.intervalMs(fps).toLong()
        while (true) {
            delay(interval)
            state.longValue = state.longValue + 1
        }
    }
    return state
}
