/*
 * Filters each fused location result: it drops a missing fix, one with accuracy worse than 30 m,
 * or one at exactly 0,0, and saves the bearing when present. Only while neither the Bluetooth nor
 * the NTRIP GNSS source is connected does the fix, calibrated if enabled, go into the shared
 * Compose location state and ARLocationManager. While recording, it also appends that fix to the
 * track at no more than one point per interval. All state is caller-owned MutableState, so the
 * screen sees each change.
 */
package com.example.mapnavigation

import android.location.Location
import androidx.compose.runtime.MutableState
import com.example.ar_goto.ARLocationManager
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

class MainScreenLocationCallback(
    private val lastKnownBearing: MutableState<Float>,
    private val isBluetoothConnected: MutableState<Boolean>,
    private val isNtripConnected: MutableState<Boolean>,
    private val isCalibrationEnabled: MutableState<Boolean>,
    private val calOffsetX: MutableState<Float>,
    private val calOffsetY: MutableState<Float>,
    private val currentLocation: MutableState<Location?>,
    private val isRecording: MutableState<Boolean>,
    private val recordingTrack: MutableState<List<Location>>,
    private val lastRecordingTime: MutableState<Long>,
    private val recordingInterval: MutableState<Float>
) : LocationCallback() {

    override fun onLocationResult(locationResult: LocationResult) {
        val internalLocation = locationResult.lastLocation ?: return
        // Accuracy is in metres: a fix of 30.0 passes, while 30.1 is dropped before the bearing is
        // saved.
        if (internalLocation.accuracy > 30f) return
        // Only an exact 0.0/0.0 pair is rejected, and a fix on the equator or the prime meridian
        // alone still passes.
        if (internalLocation.latitude == 0.0 && internalLocation.longitude == 0.0) return
        
        // 방위각 저장
        if (internalLocation.hasBearing()) lastKnownBearing.value = internalLocation.bearing
        
        // 외부 GNSS(블루투스/NTRIP)가 연결되어 있지 않을 때만 내장 위치 사용
        if (!isBluetoothConnected.value && !isNtripConnected.value) {
            val newLoc = if (isCalibrationEnabled.value) {
                applyCalibration(internalLocation, calOffsetX.value, calOffsetY.value)
            } else {
                internalLocation
            }
            
            currentLocation.value = newLoc
            // The same object, calibrated or raw, goes to both the screen state and
            // ARLocationManager.
            ARLocationManager.updateLocation(newLoc)
            
            if (isRecording.value) {
                val currentTime = System.currentTimeMillis()
                // The interval is in seconds, so 2.5 becomes 2500 ms. The first point of an empty
                // track is taken no matter what the last time was.
                if (recordingTrack.value.isEmpty() || currentTime - lastRecordingTime.value >= (recordingInterval.value * 1000)) {
                    // A new list is assigned instead of mutating the old one, so the state holder
                    // sees a changed value.
                    recordingTrack.value = recordingTrack.value + newLoc
                    lastRecordingTime.value = currentTime
                }
            }
        }
    }
}
