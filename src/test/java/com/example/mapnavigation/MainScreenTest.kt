/*
 * Drives MainActivity's Compose screen under Robolectric by calling the activity's location
 * callback directly and by sending simulated rotation-vector sensor events. fix builds a Location,
 * delivers it on the main thread and waits for the screen to recompose. restartWith writes shared
 * preferences and then recreates the activity, so settings read at start take effect. The tests
 * check the shown coordinates, accuracy and altitude, the point count while recording, and the
 * phone bearing.
 */
package com.example.mapnavigation

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.location.LocationResult
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Status text checks depend on the default accuracy of 3.5 m and altitude of 52.3 m. runOnIdle
     * delivers the result on the main thread once pending work is done, and waitForIdle lets the
     * screen update before any assertion. locationCallback must already be set by the activity, or
     * the !! throws.
     */
    private fun fix(lat: Double, lon: Double, accuracy: Float = 3.5f, altitude: Double = 52.3) {
        val loc = Location("gps").apply {
            latitude = lat; longitude = lon; this.accuracy = accuracy; this.altitude = altitude
            time = System.currentTimeMillis()
        }
        rule.runOnIdle { rule.activity.locationCallback!!.onLocationResult(LocationResult.create(listOf(loc))) }
        rule.waitForIdle()
    }

    /**
     * commit writes synchronously, so the recreated activity is sure to read the new values.
     */
    private fun restartWith(edit: (android.content.SharedPreferences.Editor) -> Unit) {
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().also(edit).commit()
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
    }

    @Test
    fun startsWithoutMapAndShowsFixes() {
        rule.onNodeWithText("지도를 선택해주세요.").assertExists()
        // With 31 m accuracy no coordinates are shown, while the 3.5 m fix below is shown, so the
        // screen drops fixes that are too inaccurate.
        fix(37.5665, 126.978, accuracy = 31f)
        rule.onNodeWithText("Lat:", substring = true).assertDoesNotExist()
        fix(37.5665, 126.978)
        rule.onNodeWithText("Lat: 37.5665000,\nLon: 126.9780000").assertExists()
        rule.onNodeWithText("오차: 3.500m, 고도: 52.30m").assertExists()

        // EPSG 5186 switches the text to projected X/Y. The altitude offset is subtracted, so 52.3
        // − 1.8 gives the 50.50 m checked below.
        restartWith { it.putString("epsg_code", "5186").putFloat("altitude_offset", 1.8f) }
        fix(37.5665, 126.978)
        rule.onNodeWithText("X: 198056", substring = true).assertExists()
        rule.onNodeWithText("Y: 551885", substring = true).assertExists()
        rule.onNodeWithText("오차: 3.500m, 고도: 50.50m").assertExists()
    }

    @Test
    fun recordsFixesUntilStopped() {
        // An interval of 0 lets every fix be recorded.
        restartWith { it.putFloat("recording_interval", 0f) }
        // Side column: + is the first clickable below the status bar and menu, play the next.
        val clickable = rule.onAllNodes(hasClickAction())
        // This fix comes before recording starts and is not counted, so the two fixes after the
        // click give T:2.
        fix(37.5665, 126.978)
        clickable[3].performClick()
        fix(37.5666, 126.978)
        fix(37.5667, 126.978)
        rule.onNodeWithText("T:2", substring = true).assertExists()
        // Clicking the same control again and then confirming the stop button ends recording, so
        // the later fix leaves the count at 2.
        clickable[3].performClick()
        rule.onNodeWithText("중지").performClick()
        fix(37.5668, 126.978)
        rule.onNodeWithText("T:2", substring = true).assertExists()
    }

    @Test
    fun rotationVectorTurnsPhoneBearing() {
        val sensorManager = rule.activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        // Robolectric reports no rotation sensor by default. After it is added, the activity is
        // recreated so it registers its listener at start.
        shadowOf(sensorManager).addSensor(sensor)
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
        // A turn of -90 degrees about the vertical axis faces the phone east.
        val event = SensorEventBuilder.newBuilder(sensor, floatArrayOf(0f, 0f, -0.70710677f, 0.70710677f)).build()
        shadowOf(sensorManager).sendSensorEventToListeners(event)
        rule.waitForIdle()
        // The 0.5 degree tolerance absorbs float rounding of the quaternion.
        assertEquals(90f, rule.activity.phoneBearing!!.value, 0.5f)
    }
}
