/*
 * Renders the consent dialog in a bare activity and checks that one click on the agree button
 * (同意并继续) calls onAgree exactly once, with onExit left as a no-op.
 */
package cn.valviren.bizhichongyuan.ui.screen.home

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProtocolConsentDialogTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun agreeCallsOnAgree() {
        var agreed = 0
        rule.setContent { ProtocolConsentDialog(onAgree = { agreed++ }, onExit = {}) }
        rule.onNodeWithText("同意并继续").performClick()
        assertEquals(1, agreed)
    }
}
