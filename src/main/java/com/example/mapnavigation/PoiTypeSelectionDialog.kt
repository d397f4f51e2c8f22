/*
 * Acts on the tapped location held in poiLocationToAdd. The location can become a POI under an
 * editable name, or the first point of a new line or polygon drawing. Every button closes the
 * dialog; when there is no location, nothing else changes.
 */
package com.example.mapnavigation

import android.location.Location
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/** + 버튼 뒤: 찍은 점을 POI로 추가하거나, 그 점에서 선 또는 폴리곤 그리기를 시작한다. */
@Composable
fun PoiTypeSelectionDialog(
    show: MutableState<Boolean>,
    poiLocationToAdd: MutableState<Location?>,
    poiList: MutableState<List<PoiPoint>>,
    isDrawingPolyline: MutableState<Boolean>,
    drawingPolylinePoints: MutableState<List<Location>>,
    isDrawingPolygon: MutableState<Boolean>,
    drawingPolygonPoints: MutableState<List<Location>>
) {
    if (!show.value) return
    // This remember comes after the early return, so it is dropped while the dialog is hidden.
    // Each opening therefore proposes a fresh name from the current count; with two POIs it
    // proposes "POI 3".
    val name = remember { mutableStateOf("POI " + (poiList.value.size + 1)) }
    // The location is read once per composition, and the buttons act on this snapshot.
    val loc = poiLocationToAdd.value
    AlertDialog(
        onDismissRequest = { show.value = false },
        title = { Text("점 추가") },
        text = { OutlinedTextField(value = name.value, onValueChange = { name.value = it }, label = { Text("이름") }) },
        confirmButton = {
            Row {
                // The new POI's iconIndex is the list size plus one, e.g. 3 when two POIs exist,
                // whatever name was typed.
                TextButton(onClick = {
                    if (loc != null) poiList.value = poiList.value + PoiPoint(loc, name.value, poiList.value.size + 1)
                    show.value = false
                }) { Text("POI") }
                TextButton(onClick = {
                    if (loc != null) {
                        isDrawingPolyline.value = true
                        // Starting a drawing replaces any earlier point list with just this one
                        // point.
                        drawingPolylinePoints.value = listOf(loc)
                    }
                    show.value = false
                }) { Text("선") }
                TextButton(onClick = {
                    if (loc != null) {
                        isDrawingPolygon.value = true
                        drawingPolygonPoints.value = listOf(loc)
                    }
                    show.value = false
                }) { Text("폴리곤") }
            }
        },
        dismissButton = { TextButton(onClick = { show.value = false }) { Text("취소") } }
    )
}
