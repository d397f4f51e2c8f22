/*
 * Read-only dialog that shows the quality text, the last GGA sentence and the last RTCM summary,
 * and can hand over to the Bluetooth dialog.
 */
package com.example.mapnavigation

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** NTRIP 데이터 — 측위 상태, 마지막 GGA와 RTCM, 블루투스 대화상자로 가는 버튼. */
@Composable
fun NtripDataDialog(
    show: MutableState<Boolean>,
    ntripStatus: MutableState<String>,
    lastGngga: MutableState<String>,
    lastRtcm: MutableState<String>,
    showBluetoothDialog: MutableState<Boolean>
) {
    // While hidden, nothing is composed; when shown, the texts recompose each time the NTRIP
    // callbacks write new values.
    if (!show.value) return
    // The Bluetooth button clears show before it sets showBluetoothDialog, so only one of the two
    // dialogs stays open.
    AlertDialog(
        onDismissRequest = { show.value = false },
        title = { Text("NTRIP 데이터") },
        text = {
            Column {
                Text("측위: ${ntripStatus.value}")
                Text("GGA: ${lastGngga.value}")
                Text("RTCM: ${lastRtcm.value}")
            }
        },
        confirmButton = {
            TextButton(onClick = {
                show.value = false
                showBluetoothDialog.value = true
            }) { Text("블루투스 연결") }
        },
        dismissButton = { TextButton(onClick = { show.value = false }) { Text("닫기") } }
    )
}
