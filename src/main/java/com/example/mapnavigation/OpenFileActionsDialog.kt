package com.example.mapnavigation

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun OpenFileActionsDialog(
    show: MutableState<Boolean>,
    context: Context,
    sharedPrefs: SharedPreferences,
    mapUri: MutableState<Uri?>,
    mapType: MutableState<MapType>,
    mbtilesPath: MutableState<String?>
) {
    if (!show.value) return
}
