package com.example.mapnavigation

import android.location.Location
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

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
}
