package com.example.mapnavigation

import android.location.Location
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun AltitudeProfileDialog(
    show: MutableState<Boolean>,
    previousTrack: MutableState<List<Location>>,
    recordingTrack: MutableState<List<Location>>,
    altitudeOffset: MutableState<Float>
) {
    if (!show.value) return
}
