package com.example.mapnavigation

import android.location.Location
import androidx.compose.runtime.MutableState
import com.example.ar_goto.ARLocationManager
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

/**
 * Feeds built-in fixes into the screen state while no external GNSS source is connected.
 */
class MainScreenLocationCallback(
    private val lastKnownBearingDelegate: MutableState<Float>,
    private val isBluetoothConnectedDelegate: MutableState<Boolean>,
    private val isNtripConnectedDelegate: MutableState<Boolean>,
    private val isCalibrationEnabledDelegate: MutableState<Boolean>,
    private val calOffsetXDelegate: MutableState<Float>,
    private val calOffsetYDelegate: MutableState<Float>,
    private val currentLocationDelegate: MutableState<Location?>,
    private val isRecordingDelegate: MutableState<Boolean>,
    private val recordingTrackDelegate: MutableState<List<Location>>,
    private val lastRecordingTimeDelegate: MutableState<Long>,
    private val recordingIntervalDelegate: MutableState<Float>
) : LocationCallback() {

    override fun onLocationResult(locationResult: LocationResult) {
        val internalLocation = locationResult.lastLocation ?: return
        // Fixes less precise than 30 m are dropped whole, their bearing included.
        if (internalLocation.accuracy > 30f) return
        // Exactly 0,0 is treated as no fix.
        if (internalLocation.latitude == 0.0 && internalLocation.longitude == 0.0) return
        
        // 방위각 저장
        if (internalLocation.hasBearing()) lastKnownBearingDelegate.value = internalLocation.bearing
        
        // 외부 GNSS(블루투스/NTRIP)가 연결되어 있지 않을 때만 내장 위치 사용
        if (!isBluetoothConnectedDelegate.value && !isNtripConnectedDelegate.value) {
            val newLoc = if (isCalibrationEnabledDelegate.value) {
                applyCalibration(internalLocation, calOffsetXDelegate.value, calOffsetYDelegate.value)
            } else {
                internalLocation
            }
            
            currentLocationDelegate.value = newLoc
            ARLocationManager.updateLocation(newLoc)
            
            if (isRecordingDelegate.value) {
                val currentTime = System.currentTimeMillis()
                // The first point is taken at once; after that the interval is in seconds, so 2.5
                // means at least 2500 ms between points.
                if (recordingTrackDelegate.value.isEmpty() || currentTime - lastRecordingTimeDelegate.value >= (recordingIntervalDelegate.value * 1000)) {
                    // A new list is assigned so the state holds a changed value.
                    recordingTrackDelegate.value = recordingTrackDelegate.value + newLoc
                    lastRecordingTimeDelegate.value = currentTime
                }
            }
        }
    }
}
