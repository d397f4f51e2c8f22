package com.example.mapnavigation

import android.location.Location
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun PolygonActionDialog(
    show: MutableState<Boolean>,
    isDrawingPolygon: MutableState<Boolean>,
    drawingPolygonPoints: MutableState<List<Location>>,
    userPolygons: MutableState<List<List<Location>>>
) {
    if (!show.value) return
}
