package com.example.mapnavigation

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.Gson

@Composable
fun LoadMenuDialog(
    show: MutableState<Boolean>,
    context: Context,
    sharedPrefs: SharedPreferences,
    gson: Gson,
    projectName: MutableState<String>,
    epsgCode: MutableState<String>,
    mapOffsetX: MutableState<Float>,
    mapOffsetY: MutableState<Float>,
    altitudeOffset: MutableState<Float>,
    isCalibrationEnabled: MutableState<Boolean>,
    calOffsetX: MutableState<Float>,
    calOffsetY: MutableState<Float>,
    recordingInterval: MutableState<Float>,
    previousTrack: MutableState<List<Location>>,
    recordingTrack: MutableState<List<Location>>,
    poiList: MutableState<List<PoiPoint>>,
    userPolygons: MutableState<List<List<Location>>>,
    mapUri: MutableState<Uri?>,
    themeUri: MutableState<Uri?>,
    mapType: MutableState<MapType>,
    referenceLines: MutableState<List<StyledPolyline>>,
    referencePolygons: MutableState<List<StyledPolygon>>
) {
    if (!show.value) return
}
