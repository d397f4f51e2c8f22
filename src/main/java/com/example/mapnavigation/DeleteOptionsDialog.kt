/*
 * Clears groups of map data by writing empty lists or null into the caller's states. Each local
 * function resets one group, and the "전체 삭제" entry calls all four. Labels and counts are rebuilt
 * on each composition from the current sizes.
 */
package com.example.mapnavigation

import android.location.Location
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.mapsforge.core.model.LatLong

/** 삭제할 것을 고른다: 트랙, POI(목적지 포함), 사용자 폴리곤, 참조 도형, 또는 전부. 괄호 안은 지금 개수. */
@Composable
fun DeleteOptionsDialog(
    show: MutableState<Boolean>,
    previousTrack: MutableState<List<Location>>,
    recordingTrack: MutableState<List<Location>>,
    poiList: MutableState<List<PoiPoint>>,
    destination: MutableState<PoiPoint?>,
    userPolygons: MutableState<List<List<Location>>>,
    referenceLines: MutableState<List<StyledPolyline>>,
    referencePolygons: MutableState<List<StyledPolygon>>,
    dxfLines: MutableState<List<List<LatLong>>>,
    dxfPolygons: MutableState<List<List<LatLong>>>
) {
    if (!show.value) return
    fun tracks() {
        previousTrack.value = emptyList()
        recordingTrack.value = emptyList()
    }
    fun pois() {
        poiList.value = emptyList()
        // The destination is cleared together with the POIs so it never refers to a deleted entry.
        destination.value = null
    }
    fun polygons() {
        userPolygons.value = emptyList()
    }
    fun references() {
        referenceLines.value = emptyList()
        referencePolygons.value = emptyList()
        dxfLines.value = emptyList()
        dxfPolygons.value = emptyList()
    }
    // DXF lines and polygons are counted and cleared together with the styled reference shapes, so
    // this number covers all four lists.
    val referenceCount = referenceLines.value.size + referencePolygons.value.size +
        dxfLines.value.size + dxfPolygons.value.size
    // Each label is paired with its action; the track count sums previous and recording points,
    // e.g. 120 + 30 shows "트랙 삭제 (150)".
    val choices = listOf(
        "트랙 삭제 (" + (previousTrack.value.size + recordingTrack.value.size) + ")" to { tracks() },
        "POI 삭제 (" + poiList.value.size + ")" to { pois() },
        "폴리곤 삭제 (" + userPolygons.value.size + ")" to { polygons() },
        "참조 도형 삭제 ($referenceCount)" to { references() },
        "전체 삭제" to { tracks(); pois(); polygons(); references() }
    )
    AlertDialog(
        onDismissRequest = { show.value = false },
        title = { Text("삭제") },
        text = {
            Column {
                // A tap runs the action at once, with no confirmation, and then closes; cancel and
                // outside taps close without changing anything.
                choices.forEach { (label, action) ->
                    TextButton(onClick = {
                        action()
                        show.value = false
                    }) { Text(label) }
                }
            }
        },
        confirmButton = { TextButton(onClick = { show.value = false }) { Text("취소") } }
    )
}
