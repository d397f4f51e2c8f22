/*
 * Shown while a line is being drawn. It reports the point count and total length, and either
 * leaves the drawing running or ends it.
 */
package com.example.mapnavigation

import android.location.Location
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 선 그리기 중 점을 찍을 때마다: 점 개수와 길이(m)를 보이고, 계속하거나 끝낸다. */
@Composable
fun PolylineActionDialog(
    show: MutableState<Boolean>,
    isDrawingPolyline: MutableState<Boolean>,
    drawingPolylinePoints: MutableState<List<Location>>
) {
    if (!show.value) return
    val points = drawingPolylinePoints.value
    // Sums Location.distanceTo for each pair of consecutive points. One point gives 0, and
    // segments of 10 m and 5.5 m show as 15.50 m.
    val length = points.zipWithNext { a, b -> a.distanceTo(b).toDouble() }.sum()
    // Done clears the flag and the points; this dialog stores no result.
    AlertDialog(
        onDismissRequest = { show.value = false },
        title = { Text("선 그리기") },
        text = { Text("점 개수: " + points.size + "\n길이: " + String.format("%.2f", length) + " m") },
        confirmButton = {
            TextButton(onClick = {
                isDrawingPolyline.value = false
                drawingPolylinePoints.value = emptyList()
                show.value = false
            }) { Text("완료") }
        },
        dismissButton = { TextButton(onClick = { show.value = false }) { Text("계속") } }
    )
}
