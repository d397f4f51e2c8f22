/*
 * Turns NTRIP client callbacks into screen state. Link events set the two connection flags and
 * rebuild one two-line status text. Each GGA sentence sets the quality text and, when it holds a
 * position, becomes a Location that is made current, passed to ARLocationManager and may be
 * appended to the recording track. Each RTCM block is summarised by its size and its frame message
 * numbers. Every write to the MutableStates and the two cached texts goes through onMain, so they
 * change only on the main thread.
 */
package com.example.mapnavigation

import android.location.Location
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import com.example.ar_goto.ARLocationManager
import com.example.ntripclient.ConnectionCallbacks

/**
 * Feeds the external receiver's GGA fixes and the NTRIP link state into the screen state.
 * The client calls from its own threads, so every state write is posted to the main thread.
 */
class MainScreenNtripCallbacks(
    private val isBluetoothConnected: MutableState<Boolean>,
    private val isNtripConnected: MutableState<Boolean>,
    private val bluetoothStatus: MutableState<String>,
    private val ntripStatus: MutableState<String>,
    private val lastGngga: MutableState<String>,
    private val lastRtcm: MutableState<String>,
    private val isCalibrationEnabled: MutableState<Boolean>,
    private val calOffsetX: MutableState<Float>,
    private val calOffsetY: MutableState<Float>,
    private val currentLocation: MutableState<Location?>,
    private val isRecording: MutableState<Boolean>,
    private val recordingTrack: MutableState<List<Location>>,
    private val lastRecordingTime: MutableState<Long>,
    private val recordingInterval: MutableState<Float>
) : ConnectionCallbacks {
    /**
     * Posting instead of running inline keeps the client threads out of state writes and keeps
     * events in arrival order on the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private fun onMain(block: () -> Unit) { mainHandler.post(block) }

    // The receiver and the caster report from different threads; both lines stay visible.
    private var receiverText = "연결 안 됨"
    private var casterText = "연결 안 됨"
    /**
     * Rebuilds both lines from the two cached texts, so a receiver event never wipes the caster
     * line and a caster event never wipes the receiver line.
     */
    private fun showStatus() { bluetoothStatus.value = "수신기: $receiverText\nNTRIP: $casterText" }

    override fun onBluetoothConnected(deviceName: String) = onMain {
        isBluetoothConnected.value = true
        receiverText = "연결됨 ($deviceName)"
        showStatus()
    }

    override fun onBluetoothDisconnected(reason: String) = onMain {
        isBluetoothConnected.value = false
        receiverText = reason
        showStatus()
    }

    override fun onNtripConnected() = onMain {
        isNtripConnected.value = true
        casterText = "연결됨"
        showStatus()
    }

    override fun onNtripDisconnected(reason: String) = onMain {
        isNtripConnected.value = false
        casterText = reason
        showStatus()
    }

    // $GNGGA,time,lat(ddmm.mm),N/S,lon(dddmm.mm),E/W,quality,sats,HDOP,altitude,M,...
    override fun onGgaReceived(sentence: String) = onMain {
        lastGngga.value = sentence
        // Drops the checksum after '*' and splits on commas, so index 0 is the sentence id. For
        // example, in $GNGGA,123519,4807.038,N,01131.000,E,4,08,0.9,545.4,M the latitude is at
        // index 2 and the quality is at index 6.
        val f = sentence.substringBefore('*').split(',')
        // A missing or non-numeric quality field counts as 0.
        val quality = f.getOrNull(6)?.toIntOrNull() ?: 0
        ntripStatus.value = when (quality) {
            4 -> "RTK 고정"
            5 -> "RTK Float"
            2 -> "DGPS"
            1 -> "단독"
            else -> "측위 안 됨"
        }
        // If the coordinates are empty or can't be parsed, the method returns here after setting
        // the status text, and currentLocation keeps its previous value.
        val lat = degrees(f.getOrNull(2), 2) ?: return@onMain
        val lon = degrees(f.getOrNull(4), 3) ?: return@onMain
        // Quality 0 updates only lastGngga and the status text; no Location is published.
        if (quality == 0) return@onMain
        // When HDOP is missing it counts as 1.0, so the accuracy is just the per-kind figure.
        val hdop = f.getOrNull(8)?.toDoubleOrNull() ?: 1.0
        // Example: quality 4 with HDOP 0.8 gives an accuracy of 0.8 × 0.02 = 0.016 m; quality 1
        // with HDOP 1.2 gives 3.6 m.
        val fix = Location("bluetooth").apply {
            latitude = if (f.getOrNull(3) == "S") -lat else lat
            longitude = if (f.getOrNull(5) == "W") -lon else lon
            altitude = f.getOrNull(9)?.toDoubleOrNull() ?: 0.0
            // HDOP times a typical error of the fix kind, in metres.
            accuracy = (hdop * when (quality) { 4 -> 0.02; 5 -> 0.3; 2 -> 1.0; else -> 3.0 }).toFloat()
            // The timestamp is the phone clock at arrival, not the time field of the sentence.
            time = System.currentTimeMillis()
        }
        // Calibration state is read on every sentence, so a change applies from the next GGA.
        val newLoc = if (isCalibrationEnabled.value) applyCalibration(fix, calOffsetX.value, calOffsetY.value) else fix
        currentLocation.value = newLoc
        ARLocationManager.updateLocation(newLoc)
        if (isRecording.value) {
            // Example: with recordingInterval 2.5, a point is kept only if at least 2500 ms have
            // passed since the last kept point.
            val now = System.currentTimeMillis()
            // Same rule as the built-in fixes: first point at once, then every recordingInterval s.
            if (recordingTrack.value.isEmpty() || now - lastRecordingTime.value >= recordingInterval.value * 1000) {
                recordingTrack.value = recordingTrack.value + newLoc
                lastRecordingTime.value = now
            }
        }
    }

    // Shows the block size and the message numbers of the whole RTCM3 frames in it (CRC checked).
    override fun onRtcmReceived(data: ByteArray) {
        // Frame scanning runs on the caller's thread; only the finished text is posted.
        val numbers = mutableListOf<Int>()
        var i = 0
        // A frame needs at least 6 bytes: 3 header bytes before the payload and 3 CRC bytes after
        // it.
        while (i + 6 <= data.size) {
            // The payload length is the low 2 bits of byte 1 followed by byte 2, so it ranges from
            // 0 to 1023.
            val len = ((data[i + 1].toInt() and 0x03) shl 8) or (data[i + 2].toInt() and 0xFF)
            // A frame counts only if it starts with the 0xD3 preamble, fits inside the block, has
            // room for a 12-bit message number, and its CRC over the header and payload matches
            // the next 3 bytes. Otherwise the scan moves on by one byte to resynchronise.
            if (data[i] == 0xD3.toByte() && i + len + 6 <= data.size && len >= 2 &&
                crc24q(data, i, len + 3) == int24(data, i + len + 3)
            ) {
                // The message number is the first 12 bits of the payload. For example, bytes 0x3E
                // and 0xD0 give 0x3ED, which is 1005.
                numbers += ((data[i + 3].toInt() and 0xFF) shl 4) or ((data[i + 4].toInt() and 0xFF) shr 4)
                i += len + 6
            } else i++
        }
        // Example: a 230-byte block with two good frames shows 230 bytes (1005, 1077); with no
        // good frames it shows only the size.
        onMain { lastRtcm.value = "${data.size} bytes" + if (numbers.isEmpty()) "" else " (${numbers.joinToString()})" }
    }

    /** "ddmm.mmmm" (degDigits = 2) or "dddmm.mmmm" (3) as decimal degrees. */
    private fun degrees(field: String?, degDigits: Int): Double? {
        if (field == null || field.length <= degDigits) return null
        val deg = field.substring(0, degDigits).toIntOrNull() ?: return null
        val min = field.substring(degDigits).toDoubleOrNull() ?: return null
        // Example: "3723.4560" with 2 degree digits gives 37 + 23.456 / 60 = 37.390933.
        return deg + min / 60.0
    }

    /**
     * Reads three bytes as a big-endian unsigned 24-bit value, which is the order the frame CRC is
     * stored in.
     */
    private fun int24(b: ByteArray, at: Int) =
        ((b[at].toInt() and 0xFF) shl 16) or ((b[at + 1].toInt() and 0xFF) shl 8) or (b[at + 2].toInt() and 0xFF)

    /**
     * Bitwise CRC-24Q, most significant bit first, starting from zero. Bit 24 is tested after each
     * shift and cleared by the polynomial's top bit, and the final mask keeps 24 bits.
     */
    private fun crc24q(b: ByteArray, from: Int, length: Int): Int {
        var crc = 0
        for (k in from until from + length) {
            crc = crc xor ((b[k].toInt() and 0xFF) shl 16)
            repeat(8) {
                crc = crc shl 1
                if (crc and 0x1000000 != 0) crc = crc xor 0x1864CFB
            }
        }
        return crc and 0xFFFFFF
    }
}
