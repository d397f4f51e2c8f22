package com.example.mapnavigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun BluetoothDialogBody(
    bluetoothStatus: MutableState<String>,
    ntripStatus: MutableState<String>,
    lastGngga: MutableState<String>,
    lastRtcm: MutableState<String>
) {
}
