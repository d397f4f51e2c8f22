/*
 * Asks for confirmation while show is true. The confirm button clears isRecording and hides the
 * dialog, while cancelling or dismissing only hides it. Both flags belong to the caller, and the
 * dialog touches no track data itself.
 */
package com.example.mapnavigation

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 기록 중지 확인 — 확인하면 기록이 멈추고, 기록한 트랙은 그대로 남는다. */
@Composable
fun StopRecordingDialog(show: MutableState<Boolean>, isRecording: MutableState<Boolean>) {
    if (!show.value) return
    AlertDialog(
        onDismissRequest = { show.value = false },
        title = { Text("기록 중지") },
        text = { Text("트랙 기록을 멈출까요?") },
        confirmButton = {
            TextButton(onClick = {
                isRecording.value = false
                show.value = false
            }) { Text("중지") }
        },
        dismissButton = { TextButton(onClick = { show.value = false }) { Text("취소") } }
    )
}
