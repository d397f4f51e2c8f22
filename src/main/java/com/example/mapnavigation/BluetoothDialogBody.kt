/*
 * Renders four lines straight from the given states, so any write to bluetoothStatus, ntripStatus,
 * lastGngga or lastRtcm redraws the body; it keeps no state of its own.
 */
package com.example.mapnavigation

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 블루투스 대화상자의 본문: 연결 상태, 측위 상태, 마지막 GGA와 RTCM. */
@Composable
fun BluetoothDialogBody(
    bluetoothStatus: MutableState<String>,
    ntripStatus: MutableState<String>,
    lastGngga: MutableState<String>,
    lastRtcm: MutableState<String>
) {
    Column {
        Text(bluetoothStatus.value)
        Text("측위: ${ntripStatus.value}")
        Text("GGA: ${lastGngga.value}")
        Text("RTCM: ${lastRtcm.value}")
    }
}
