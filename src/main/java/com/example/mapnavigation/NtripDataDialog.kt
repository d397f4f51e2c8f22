package com.example.mapnavigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun NtripDataDialog(
    show: MutableState<Boolean>,
    ntripStatus: MutableState<String>,
    lastGngga: MutableState<String>,
    lastRtcm: MutableState<String>,
    showBluetoothDialog: MutableState<Boolean>
) {
    if (!show.value) return
}
