package com.example.mapnavigation

import android.location.Location
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.mapsforge.core.model.LatLong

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
}
