/*
 * Renders GroMore ads in Compose: a banner that reloads itself in a loop, a feed card, a reward
 * button, an interstitial trigger and a shared placeholder. Every load or show goes through
 * AdManager; the host Activity comes from findActivity, except in InterstitialAdEffect, which
 * checks the context directly. The banner restarts its LaunchedEffect by bumping a state key, so
 * one effect run is one load followed by one wait. Feed views are released whenever a newer one
 * replaces them, when they arrive too late, or when the card leaves composition.
 */
package cn.valviren.bizhichongyuan.ads

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import cn.valviren.bizhichongyuan.core.ads.RewardButtonThrottle
import cn.valviren.bizhichongyuan.core.puzzle.SystemMonotonicClock
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * Wait after a successful banner load before the next load.
 */
private const val BANNER_REFRESH_MS = 60_000L
/**
 * Waits after failed loads, indexed by the failure streak; once the streak passes the last index,
 * the last step repeats.
 */
private val BANNER_RETRY_STEPS = listOf(5_000L, 10_000L, 30_000L, 60_000L)

@Composable
fun AdBanner(
    scene: GroMoreAdConfig.AdScene,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    widthDp: Int = 350,
) {
    val context = LocalContext.current
    // The load callback writes this directly, so a banner that arrives after the 8 s timeout is
    // still shown.
    val bannerView = remember { mutableStateOf<View?>(null) }
    val refreshTick = remember { mutableStateOf(0) }
    val failStreak = remember { mutableIntStateOf(0) }
    val giveUp = remember { mutableStateOf(false) }
    val sdkReady = AdManager.sdkReady
    val hasSlot = AdManager.hasSlot(scene)
    if (!enabled || !hasSlot) {
        bannerView.value = null
        return
    }
    // refreshTick is a key, so the increment at the end cancels this run and starts the next load;
    // a change in sdkReady or scene also restarts it.
    LaunchedEffect(scene, refreshTick.value, sdkReady) {
        val activity = context.findActivity()
        // A missing Activity or a timeout (null, turned into false) counts as a failure and takes
        // the backoff path.
        val loaded = activity != null && withTimeoutOrNull(8_000L) {
            suspendCancellableCoroutine { cont ->
                AdManager.loadBanner(activity, scene, widthDp) { view ->
                    bannerView.value = view
                    // The guard stops a resume after the timeout has cancelled the continuation,
                    // or a second resume if the callback fires again.
                    if (cont.isActive) cont.resume(view != null)
                }
            }
        } ?: false
        // On failure back off along the retry steps; give up showing the placeholder after 3 failures
        val delayMs = if (loaded) {
            failStreak.intValue = 0
            giveUp.value = false
            BANNER_REFRESH_MS
        } else {
            // Example: streaks 0, 1 and 2 wait 5 s, 10 s and 30 s. Streak 3 waits 60 s. Streak 5
            // is clamped to index 3, so it also waits 60 s.
            val retryIndex = failStreak.intValue.coerceAtMost(BANNER_RETRY_STEPS.lastIndex)
            val next = BANNER_RETRY_STEPS[retryIndex]
            failStreak.intValue = failStreak.intValue + 1
            // The third consecutive failure hides the placeholder, but loading keeps retrying; a
            // later success resets both values.
            if (failStreak.intValue >= 3) giveUp.value = true
            next
        }
        delay(delayMs)
        refreshTick.value++
    }
    val view = bannerView.value
    // After giveUp with no view, nothing is drawn and the banner takes no space.
    when {
        view != null -> Box(
            modifier.fillMaxWidth().height(72.dp),
            contentAlignment = Alignment.Center,
        ) { key(view) { AndroidView(factory = { view }) } } // keyed, so a refreshed banner replaces the shown one
        !giveUp.value -> Box(
            modifier.fillMaxWidth().height(72.dp),
            contentAlignment = Alignment.Center,
        ) { AdPlaceholder("广告加载中…") }
    }
}

@Composable
fun AdFeedCard(
    scene: GroMoreAdConfig.AdScene,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val adView = remember { mutableStateOf<View?>(null) }
    val feed = remember { mutableStateOf<AdFeedView?>(null) }
    val hasSlot = AdManager.hasSlot(scene)
    // awaitCancellation keeps this coroutine active, so the callback's isActive check is true
    // until the key changes or the card is disposed.
    LaunchedEffect(scene, hasSlot) {
        if (!hasSlot) return@LaunchedEffect
        AdManager.loadFeedView(context, scene) { view ->
            // A feed that lands after the card left or the scene changed is released at once; a
            // new one releases the feed it replaces.
            if (!isActive) { view?.release?.invoke(); return@loadFeedView }
            feed.value?.release?.invoke()
            feed.value = view
            adView.value = view?.view
        }
        awaitCancellation()
    }
    // Keyed on Unit, so this releases the feed shown when the card leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            feed.value?.release?.invoke()
            feed.value = null
            adView.value = null
        }
    }
    val view = adView.value
    when {
        // The placeholder shows while loading, and also when the load delivered null.
        view != null -> key(view) { AndroidView(factory = { view }, modifier = modifier.fillMaxWidth()) }
        hasSlot -> AdPlaceholder("广告位", modifier.height(120.dp))
    }
}

@Composable
fun RewardAdButton(
    scene: GroMoreAdConfig.AdScene,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onGranted: () -> Unit,
    onDismiss: () -> Unit = {},
) {
    val context = LocalContext.current
    // The throttle is remembered, so rapid taps across recompositions share one budget. A tap the
    // throttle accepts is consumed even if no Activity is then found.
    val throttle = remember { RewardButtonThrottle(SystemMonotonicClock) }
    Button(
        onClick = {
            if (!throttle.tryConsume()) return@Button
            val activity = context.findActivity() ?: return@Button
            AdManager.showReward(activity, scene, onGranted, onDismiss)
        },
        modifier = modifier,
        enabled = enabled,
    ) { Text(label) }
}

@Composable
fun InterstitialAdEffect(
    scene: GroMoreAdConfig.AdScene,
    trigger: Boolean,
    onDone: () -> Unit = {},
) {
    val context = LocalContext.current
    // Keyed on trigger, this runs only when trigger changes. When it becomes false, onDone is not
    // called.
    LaunchedEffect(trigger) {
        if (!trigger) return@LaunchedEffect
        if (context is Activity) {
            AdManager.showInterstitialIfReady(scene)
        }
        // onDone runs whether or not an ad was shown, including when the context is not itself an
        // Activity.
        onDone()
    }
}

@Composable
private fun AdPlaceholder(label: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .background(
                MaterialTheme.colorScheme.surfaceVariant,
                shape = MaterialTheme.shapes.medium,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The label is applied only in the factory, so a new label after the first composition
        // does not reach the TextView.
        AndroidView(
            factory = { ctx ->
                android.widget.TextView(ctx).apply {
                    text = label
                    gravity = android.view.Gravity.CENTER
                    textSize = 12f
                    setTextColor(0xFF888888.toInt())
                }
            },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** The Activity behind this context, unwrapping ContextWrappers; null if there is none. */
internal tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
