/*
 * Checks the external receiver path. A shadow Bluetooth device feeds a GGA line, and a local
 * TestCaster serves the port written into the prefs. The screen must show the received position,
 * the link colours, the caster's refusal and the RTCM summary. The first connection uses a wrong
 * password, so the caster refuses while Bluetooth stays up. The second connection uses the right
 * password, and the caster's bytes must reach the receiver unchanged.
 */
package com.example.mapnavigation

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.Location
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.Lifecycle
import com.google.android.gms.location.LocationResult
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ExternalGnssTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Reads the colour from the text's own layout, which needs the unmerged node that holds the
     * text.
     */
    private fun colorOf(text: String): Color {
        val layouts = mutableListOf<TextLayoutResult>()
        rule.onNodeWithText(text, useUnmergedTree = true).fetchSemanticsNode()
            .config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        return layouts[0].layoutInput.style.color
    }

    /**
     * Polls for up to 5 s for any node containing the text, since both links report from
     * background threads.
     */
    private fun waitForText(text: String) = rule.waitUntil(5000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    // Status bar -> NTRIP data dialog -> Bluetooth dialog -> tap the receiver.
    private fun tapReceiver() {
        rule.onNodeWithText("Lat:", substring = true).performClick()
        rule.onNodeWithText("블루투스 연결").performClick()
        rule.onNodeWithText("RTK-Rover").performClick()
        rule.waitForIdle()
    }

    @Test
    fun receiverFixAndCasterCorrectionsReachTheScreen() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = rule.activity.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("RTK-Rover")
        // Bonding makes the shadow adapter list the device.
        shadowOf(adapter).setBondedDevices(setOf(device))
        // With no fix yet, the status bar still opens the NTRIP data dialog.
        rule.onAllNodes(hasClickAction())[0].performClick()
        rule.onNodeWithText("닫기").performClick()
        rule.activity.locationCallback!!.onLocationResult(LocationResult.create(listOf(Location("gps").apply {
            latitude = 36.0; longitude = 127.0; accuracy = 5f; time = 1L
        })))
        rule.waitForIdle()

        // No caster set: say so and go to the settings instead.
        tapReceiver()
        // Without a server and mountpoint no connection starts: a toast explains, and the settings
        // dialog opens instead of the device list.
        assertEquals("NTRIP 서버와 마운트포인트를 설정에서 입력하세요", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("RTK-Rover").assertDoesNotExist()
        rule.onNodeWithText("설정").assertExists()
        rule.onNodeWithText("닫기").performClick()

        val prefs = rule.activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // use closes the caster when the block ends, after the activity has been destroyed.
        TestCaster().use { caster ->
            prefs.edit().putString("ntrip_server", "127.0.0.1").putString("ntrip_port", "${caster.port}")
                .putString("ntrip_mountpoint", "MOUNT").putString("ntrip_user", "user")
                .putString("ntrip_password", "wrong").commit()
            // The shadow device hands this same socket to the client, so the GGA is already queued
            // when the receiver thread starts reading.
            shadowOf(device.createRfcommSocketToServiceRecord(SPP)).inputStreamFeeder.write("$GGA\r\n".toByteArray())
            tapReceiver()
            // The refusal reason carries the caster's status line, as runCaster builds it.
            waitForText("NTRIP: 접속 거부 (HTTP/1.0 401 Unauthorized)")
            // This position differs from the phone fix at 36, 127, so it must come from the queued
            // GGA.
            waitForText("Lat: 37.5520576,\nLon: 126.9794239")
            rule.onNodeWithText("닫기").performClick()
            assertEquals(Color.Green, colorOf("RTK 고정"))
            assertEquals(Color.Green, colorOf("Bluetooth"))
            // A refused caster does not close the session, so Bluetooth stays green while NTRIP is
            // red.
            assertEquals(Color.Red, colorOf("NTRIP"))

            prefs.edit().putString("ntrip_password", "pw").commit()
            ShadowBluetoothDevice.reset() // the next connection gets a fresh receiver socket
            val receiver = shadowOf(device.createRfcommSocketToServiceRecord(SPP))
            receiver.inputStreamFeeder.write("$GGA\r\n".toByteArray())
            tapReceiver()
            waitForText("RTCM: 25 bytes (1005)")
            val down = ByteArray(RTCM.size)
            receiver.outputStreamSink.read(down)
            // Reading RTCM.size bytes from the receiver's sink shows that the caster block was
            // written down unchanged.
            assertArrayEquals(RTCM, down)
            rule.onNodeWithText("닫기").performClick()
            assertEquals(Color.Green, colorOf("NTRIP"))

            // Leaving the screen closes both links.
            rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        }
        // Session.start names its threads with the ntrip- prefix, so none left means both session
        // threads have ended.
        assertTrue(Thread.getAllStackTraces().keys.none { it.name.startsWith("ntrip-") })
    }
}
