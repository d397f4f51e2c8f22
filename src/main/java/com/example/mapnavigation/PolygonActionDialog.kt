/*
 * Shown while a polygon is being drawn. It reports the point count and lets the user keep drawing,
 * store the points as a polygon, or abandon them.
 */
package com.example.mapnavigation

import android.location.Location
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 폴리곤 그리기 중 점을 찍을 때마다: 계속, 완료(3점 이상이면 보관), 취소(버림). */
@Composable
fun PolygonActionDialog(
    show: MutableState<Boolean>,
    isDrawingPolygon: MutableState<Boolean>,
    drawingPolygonPoints: MutableState<List<Location>>,
    userPolygons: MutableState<List<List<Location>>>
) {
    if (!show.value) return
    // This is a snapshot of the points at composition; Done stores exactly this list.
    val points = drawingPolygonPoints.value
    // Both Done and Cancel end the drawing this way: the flag is cleared, the points are emptied
    // and the dialog closes.
    fun stop() {
        isDrawingPolygon.value = false
        drawingPolygonPoints.value = emptyList()
        show.value = false
    }
    // Done with fewer than 3 points discards them. listOf(points) adds the whole point list as one
    // new entry in userPolygons.
    AlertDialog(
        onDismissRequest = { show.value = false },
        title = { Text("폴리곤 그리기") },
        text = { Text("점 개수: " + points.size) },
        confirmButton = {
            TextButton(onClick = {
                if (points.size >= 3) userPolygons.value = userPolygons.value + listOf(points)
                stop()
            }) { Text("완료") }
        },
        dismissButton = {
            Row {
                TextButton(onClick = { stop() }) { Text("취소") }
                // Continue, like tapping outside, only hides the dialog; isDrawingPolygon and the
                // points stay as they are.
                TextButton(onClick = { show.value = false }) { Text("계속") }
            }
        }
    )
}
