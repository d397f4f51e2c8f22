package com.example.mapnavigation

import android.location.Location
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun PolylineActionDialog(
    show: MutableState<Boolean>,
    isDrawingPolyline: MutableState<Boolean>,
    drawingPolylinePoints: MutableState<List<Location>>
) {
    if (!show.value) return
}
