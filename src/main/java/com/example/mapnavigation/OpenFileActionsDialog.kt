/*
 * Lets the user choose the base map: a .map document from the system picker, an MBTiles file
 * imported on an IO coroutine, or one of three online map types. A .map choice or an online choice
 * updates mapType, and mapUri for a .map file, and stores the choice in sharedPrefs under
 * "map_type" so a later start can restore it.
 */
package com.example.mapnavigation

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 기본 지도 선택 — .map 파일(OFFLINE), MBTiles 가져오기, 또는 온라인 지도 세 가지. */
@Composable
fun OpenFileActionsDialog(
    show: MutableState<Boolean>,
    context: Context,
    sharedPrefs: SharedPreferences,
    mapUri: MutableState<Uri?>,
    mapType: MutableState<MapType>,
    mbtilesPath: MutableState<String?>
) {
    // This scope is cancelled when the composable leaves composition, together with any import
    // still running in it.
    val scope = rememberCoroutineScope()
    // 고른 .map 파일은 읽기 권한을 유지하고 다음 실행을 위해 저장한다
    val mapLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // Keeps read access to the file across restarts. If the provider refuses a persistable
            // grant, the exception is swallowed and the uri is still used.
            runCatching {
                context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            mapUri.value = uri
            mapType.value = MapType.OFFLINE
            // The uri is stored as text under "map_uri", next to the type.
            sharedPrefs.edit().putString("map_uri", uri.toString()).putString("map_type", MapType.OFFLINE.name).apply()
        }
    }
    // MBTiles는 복사와 검사가 끝난 뒤에 상태가 바뀐다 (importMbtilesAndShow)
    val mbtilesLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // Copying a large file could stall the UI, so the import runs on Dispatchers.IO.
            scope.launch(Dispatchers.IO) { importMbtilesAndShow(context, uri, sharedPrefs, mbtilesPath, mapType) }
        }
    }
    // The launchers are registered above this return, so they stay alive after a button hides the
    // dialog and can still deliver the picked file.
    if (!show.value) return
    AlertDialog(
        onDismissRequest = { show.value = false },
        title = { Text("지도 선택") },
        text = {
            Column {
                TextButton(onClick = {
                    show.value = false
                    mapLauncher.launch(arrayOf("*/*"))
                }) { Text("지도 파일 열기") }
                TextButton(onClick = {
                    show.value = false
                    mbtilesLauncher.launch(arrayOf("*/*"))
                }) { Text("MBTiles 가져오기") }
                // Online types need no file. Choosing one only switches and stores mapType, and
                // leaves mapUri and mbtilesPath unchanged.
                listOf(
                    MapType.GOOGLE_SATELLITE to "Google 위성",
                    MapType.VWORLD_STREET to "VWorld 일반",
                    MapType.VWORLD_SATELLITE to "VWorld 위성"
                ).forEach { (type, label) ->
                    TextButton(onClick = {
                        mapType.value = type
                        sharedPrefs.edit().putString("map_type", type.name).apply()
                        show.value = false
                    }) { Text(label) }
                }
            }
        },
        confirmButton = { TextButton(onClick = { show.value = false }) { Text("닫기") } }
    )
}
