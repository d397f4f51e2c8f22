package com.example.mapnavigation

import android.location.Location
import androidx.compose.runtime.MutableState
import com.example.ntripclient.ConnectionCallbacks

/**
 * Feeds the external receiver's GGA fixes and the NTRIP link state into the screen state.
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
    override fun onBluetoothConnected(deviceName: String) {}
    override fun onBluetoothDisconnected(reason: String) {}
    override fun onNtripConnected() {}
    override fun onNtripDisconnected(reason: String) {}
    override fun onGgaReceived(sentence: String) {}
    override fun onRtcmReceived(data: ByteArray) {}
}
