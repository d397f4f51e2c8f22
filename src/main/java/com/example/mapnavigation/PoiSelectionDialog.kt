/*
 * Scrollable list of the current POIs. Tapping a row makes that POI the destination and closes the
 * dialog. The dismiss button clears the destination instead, so the user can stop navigating from
 * the same place.
 */
package com.example.mapnavigation

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** POI 목록: 누른 POI가 목적지가 된다. */
@Composable
fun PoiSelectionDialog(
    show: MutableState<Boolean>,
    poiList: MutableState<List<PoiPoint>>,
    destination: MutableState<PoiPoint?>
) {
    if (!show.value) return
    AlertDialog(
        onDismissRequest = { show.value = false },
        title = { Text("POI 목록") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // With an empty list, only the hint text shows, and the clear-destination button
                // still works.
                if (poiList.value.isEmpty()) Text("POI가 없습니다.")
                // Rows show iconIndex padded to two digits: 3 shows as "03" and 123 as "123",
                // followed by the name.
                poiList.value.forEach { poi ->
                    Text(
                        text = String.format("%02d", poi.iconIndex) + " " + poi.name,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The PoiPoint object itself is stored, so a later replacement of
                                // poiList doesn't change the chosen destination.
                                destination.value = poi
                                show.value = false
                            }
                            .padding(vertical = 8.dp)
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = { show.value = false }) { Text("닫기") } },
        dismissButton = {
            TextButton(onClick = {
                destination.value = null
                show.value = false
            }) { Text("목적지 해제") }
        }
    )
}
