/*
 * Holds the project name field and two exports, each going through a system create-document
 * picker: the project JSON written by saveProject and a DXF written by exportDxf. Both writes
 * start on Dispatchers.IO once the user has picked a target. The DXF path reports success or
 * failure in a toast. The name is stored on every edit and becomes the suggested file name.
 */
package com.example.mapnavigation

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 저장 대화상자: 프로젝트 이름, 프로젝트 파일(JSON) 저장, DXF 내보내기.
 * 파일 쓰기는 IO 스레드에서 한다.
 */
@Composable
fun SaveDialog(
    show: MutableState<Boolean>,
    context: Context,
    sharedPrefs: SharedPreferences,
    gson: Gson,
    previousTrack: MutableState<List<Location>>,
    recordingTrack: MutableState<List<Location>>,
    poiList: MutableState<List<PoiPoint>>,
    userPolygons: MutableState<List<List<Location>>>,
    projectName: MutableState<String>,
    epsgCode: MutableState<String>,
    mapOffsetX: MutableState<Float>,
    mapOffsetY: MutableState<Float>,
    altitudeOffset: MutableState<Float>,
    isCalibrationEnabled: MutableState<Boolean>,
    calOffsetX: MutableState<Float>,
    calOffsetY: MutableState<Float>,
    recordingInterval: MutableState<Float>,
    mapUri: MutableState<Uri?>,
    themeUri: MutableState<Uri?>,
    mapType: MutableState<MapType>,
    textSize: MutableState<String>,
    textColor: MutableState<Int>,
    pointColor: MutableState<Int>,
    trackColor: MutableState<Int>
) {
    // Scope for the write coroutines; it survives recomposition and is cancelled when the
    // composable leaves composition.
    val scope = rememberCoroutineScope()
    // saveProject receives the state holders themselves rather than their current values.
    val projectLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) {
            scope.launch(Dispatchers.IO) {
                saveProject(
                    sharedPrefs, gson, context, uri, previousTrack, recordingTrack, poiList, userPolygons,
                    projectName, epsgCode, mapOffsetX, mapOffsetY, altitudeOffset, isCalibrationEnabled,
                    calOffsetX, calOffsetY, recordingInterval, mapUri, themeUri, mapType
                )
            }
        }
    }
    val dxfLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/dxf")) { uri ->
        if (uri != null) {
            // The states are read here on the IO thread after the picker returns, not when the
            // dialog was open.
            scope.launch(Dispatchers.IO) {
                val message = try {
                    // If openOutputStream returns null, the !! throws; that exception and any
                    // export error end in the failure toast. use closes the stream either way.
                    context.contentResolver.openOutputStream(uri)!!.use {
                        // The saved and current recordings are exported as one track,
                        // previousTrack first. A textSize that isn't a number, such as an empty
                        // field, falls back to 1.0.
                        exportDxf(
                            it, epsgCode.value, poiList.value, previousTrack.value + recordingTrack.value,
                            userPolygons.value, textSize.value.toDoubleOrNull() ?: 1.0, textColor.value,
                            pointColor.value, trackColor.value
                        )
                    }
                    "DXF 파일을 내보냈습니다."
                } catch (e: Exception) {
                    "DXF 내보내기에 실패했습니다: ${e.message}"
                }
                // Toasts must be shown from the main thread, so the code switches back to
                // Dispatchers.Main.
                withContext(Dispatchers.Main) { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
            }
        }
    }

    // The launchers are registered above this return, so their callbacks still run after a button
    // has hidden the dialog.
    if (!show.value) return
    AlertDialog(
        onDismissRequest = { show.value = false },
        title = { Text("저장") },
        text = {
            Column {
                // Every edit is written to "project_name" in sharedPrefs, so the name persists
                // even if no project is saved.
                OutlinedTextField(
                    value = projectName.value,
                    onValueChange = {
                        projectName.value = it
                        sharedPrefs.edit().putString("project_name", it).apply()
                    },
                    label = { Text("프로젝트 이름") },
                    singleLine = true
                )
                // The suggested file name is the project name plus .json.
                TextButton(onClick = {
                    show.value = false
                    projectLauncher.launch("${projectName.value}.json")
                }) { Text("프로젝트 저장") }
                // The DXF export suggests the same name with .dxf.
                TextButton(onClick = {
                    show.value = false
                    dxfLauncher.launch("${projectName.value}.dxf")
                }) { Text("DXF 내보내기") }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = { show.value = false }) { Text("닫기") } }
    )
}
