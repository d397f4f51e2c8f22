/*
 * Exercises field work on MainActivity with fixes that differ only in latitude: drawing a line and
 * polygons, turning a POI into a destination and an AR target, and building an altitude profile
 * from recorded points. A 0.0001° step north is about 11.1 m, which is where every 11.10 m
 * expectation comes from.
 */
package com.example.mapnavigation

import android.location.Location
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.google.android.gms.location.LocationResult
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FieldWorkTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Longitude and time stay fixed, so only latitude and altitude vary between fixes.
     */
    private fun fix(lat: Double, alt: Double = 0.0) {
        rule.activity.locationCallback!!.onLocationResult(LocationResult.create(listOf(Location("gps").apply {
            latitude = lat; longitude = 127.0; accuracy = 5f; altitude = alt; time = 1L
        })))
        rule.waitForIdle()
    }

    /** Side column, top to bottom: 0 +, 1 play/stop, 2 location, 3 info, 4 altitude, 5 POI list (menu closed, no dialog). */
    private fun side(i: Int) {
        val nodes = rule.onAllNodes(hasClickAction())
        nodes[nodes.fetchSemanticsNodes().size - 6 + i].performClick()
        rule.waitForIdle()
    }

    private fun tap(text: String) = rule.onNodeWithText(text).performClick().also { rule.waitForIdle() }

    private fun shows(text: String) = rule.onNodeWithText(text, substring = true).assertExists()

    /** Opens the bottom menu (its button lies under the + button on Robolectric's small screen, so
     *  its action is invoked), then the delete dialog (second to last of the menu row). */
    private fun openDelete() {
        val nodes = rule.onAllNodes(hasClickAction())
        nodes[nodes.fetchSemanticsNodes().size - 7].performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
        // fetchSemanticsNodes queries again here, so the size now includes the opened menu row.
        nodes[nodes.fetchSemanticsNodes().size - 2].performClick()
        rule.waitForIdle()
    }

    @Test
    fun lineLengthAndOnlyPolygonsOfThreePointsKept() {
        fix(37.5)
        side(0); tap("선")
        fix(37.5001)
        side(0)
        // Two fixes 0.0001° apart give one 11.10 m segment.
        shows("점 개수: 2\n길이: 11.10 m")
        tap("완료")
        side(0); tap("폴리곤")
        side(0); shows("점 개수: 2"); tap("완료")
        side(0); tap("폴리곤")
        side(0); tap("계속")
        side(0); shows("점 개수: 3"); tap("완료")
        openDelete()
        // The two-point polygon was finished too, but only the three-point one remains, so the
        // delete dialog counts one.
        shows("폴리곤 삭제 (1)")
    }

    @Test
    fun poiBecomesDestinationOpensArAndIsDeletedWithIt() {
        fix(37.5)
        side(0)
        shows("POI 1")
        tap("POI")
        shows("T:0\nP:1")
        fix(37.5001)
        side(5); tap("01 POI 1")
        // The fix at 37.5001 lies north of the POI at 37.5, so the direction shown is south.
        shows("목적지: POI 1 - 11.10m, 남")
        tap("AR")
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(com.example.ar_goto.MainActivity::class.java.name, intent.component!!.className)
        // The AR intent carries the POI's own coordinates, not the current fix.
        assertEquals(37.5, intent.getDoubleExtra("TARGET_LAT", 0.0), 0.0)
        assertEquals(127.0, intent.getDoubleExtra("TARGET_LNG", 0.0), 0.0)

        openDelete(); tap("POI 삭제 (1)")
        shows("T:0\nP:0")
        // Deleting the POI also clears the destination.
        rule.onNodeWithText("목적지:", substring = true).assertDoesNotExist()

        // The AR screen is started only from the captured intent, after the POI is gone, and still
        // shows the target and its distance.
        Robolectric.buildActivity(com.example.ar_goto.MainActivity::class.java, intent).setup()
        rule.waitForIdle()
        shows("목적지: POI 1")
        shows("거리: 11.10 m")
    }

    @Test
    fun aboutThenAltitudeProfileNeedsTwoPointsThenShowsMinMax() {
        side(3); shows("Map Navigation"); shows("버전: 정보 없음"); tap("닫기")
        fix(37.5)
        side(1); fix(37.5, 100.0)
        // With only one recorded point, the profile asks for two or more.
        side(4); shows("2개 이상"); tap("닫기")
        // Stopping goes through the confirmation dialog.
        side(1); tap("중지")
        side(1); fix(37.5001, 130.0)
        side(4)
        // The second point at 130 m and the first at 100 m give the maximum and the minimum.
        shows("최고: 130.0 m\n최저: 100.0 m")
    }
}
