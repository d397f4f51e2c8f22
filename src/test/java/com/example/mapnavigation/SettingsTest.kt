/*
 * Changes settings through the settings dialog on a taller screen and checks that they change the
 * shown fix and survive activity recreation. fix feeds one fixed location into the activity's
 * callback. openSettings goes through the menu, and field scrolls the dialog to a labelled row
 * before it is used. X/Y text is compared before and after a fix, and again after recreation.
 */
package com.example.mapnavigation

import android.location.Location
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.google.android.gms.location.LocationResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// Taller than the default so the fix's status bar doesn't push the menu button under the side
// icons; wider than 320dp a dialog holding a text field never gets idle under Robolectric.
@Config(qualifiers = "h800dp")
class SettingsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun fix() {
        // Altitude 52.3 gives 50.50 once the 1.8 m offset is subtracted.
        val loc = Location("gps").apply { latitude = 37.5; longitude = 127.0; accuracy = 5f; altitude = 52.3; time = 1L }
        rule.activity.locationCallback!!.onLocationResult(LocationResult.create(listOf(loc)))
        rule.waitForIdle()
    }

    /**
     * Returns the full text of the node that holds X:, so two fixes can be compared.
     */
    private fun shownXY() =
        rule.onNodeWithText("X:", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].toString()

    // 메뉴 버튼 → 아래 메뉴의 마지막 아이콘(설정)
    private fun openSettings() {
        rule.onAllNodes(hasClickAction())[1].performClick()
        rule.onAllNodes(hasClickAction()).onLast().performClick()
    }

    private fun field(label: String): SemanticsNodeInteraction {
        // Rows further down are only on screen after scrolling, so the scroll comes before the
        // lookup.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(label))
        return rule.onNodeWithText(label)
    }

    @Test
    fun settingsTakeEffectAndComeBackAfterRecreate() {
        fix()
        openSettings()
        rule.onNodeWithText("4326").performClick()
        // Choosing 5186 from the EPSG list switches the coordinate text to X/Y.
        rule.onNodeWithText("5186").performClick()
        rule.onNodeWithText("X:", substring = true).assertExists()
        rule.onNodeWithText("1.0").performTextReplacement("1.5")
        // "1.2.3" is not a number and is rejected, so the field keeps 1.5.
        rule.onNodeWithText("1.5").performTextReplacement("1.2.3")
        rule.onNodeWithText("1.5").assertExists()
        rule.onNodeWithContentDescription("텍스트 색상 #FF00FF00").performClick().assertIsSelected()
        field("고도 오프셋 (m)").performTextReplacement("1.8")
        field("점보정 사용")
        // After the scroll, this is the toggle for point correction.
        rule.onNode(isToggleable()).performClick()
        field("보정 오프셋 X (m)").performTextReplacement("10")
        rule.onNodeWithText("닫기").performClick()
        // Read before the next fix; the moved X/Y only shows after a new fix, as the comparison
        // below relies on.
        val plain = shownXY()
        fix()
        rule.onNodeWithText("고도: 50.50m", substring = true).assertExists()
        val moved = shownXY()
        assertNotEquals(plain, moved)

        rule.activityRule.scenario.recreate()
        fix()
        // After recreation the same fix gives the same moved text, so the offsets were stored.
        assertEquals(moved, shownXY())
        rule.onNodeWithText("고도: 50.50m", substring = true).assertExists()
        openSettings()
        // The scale value and text color chosen earlier come back when the dialog reopens.
        rule.onNodeWithText("1.5").assertExists()
        rule.onNodeWithContentDescription("텍스트 색상 #FF00FF00").assertIsSelected()
    }
}
