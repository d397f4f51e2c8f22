package com.example.mapnavigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun PoiSelectionDialog(
    show: MutableState<Boolean>,
    poiList: MutableState<List<PoiPoint>>,
    destination: MutableState<PoiPoint?>
) {
    if (!show.value) return
}
