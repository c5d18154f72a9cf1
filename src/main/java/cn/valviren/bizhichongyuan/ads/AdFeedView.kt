/*
 * Pairs a feed ad view with the callback that releases it.
 */
package cn.valviren.bizhichongyuan.ads

import android.view.View

class AdFeedView(
    val view: View,
    val release: () -> Unit,
)
