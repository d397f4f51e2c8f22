package com.example.mapnavigation

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun SettingsDialog(
    show: MutableState<Boolean>,
    sharedPrefs: SharedPreferences,
    epsgCode: MutableState<String>,
    textSize: MutableState<String>,
    textColor: MutableState<Int>,
    pointColor: MutableState<Int>,
    trackColor: MutableState<Int>,
    altitudeOffset: MutableState<Float>,
    mapOffsetX: MutableState<Float>,
    mapOffsetY: MutableState<Float>,
    isCalibrationEnabled: MutableState<Boolean>,
    calOffsetX: MutableState<Float>,
    calOffsetY: MutableState<Float>,
    recordingInterval: MutableState<Float>,
    cursorShape: MutableState<CursorShape>
) {
    if (!show.value) return
}
