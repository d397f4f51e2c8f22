/*
 * Every picker follows the same path. The launcher gets a Uri, load reads it on Dispatchers.IO
 * with a parser, and the result then goes on Main to the matching on…Loaded handler, which
 * receives the caller's states. Read and apply failures end in one toast. The launchers are
 * registered before the visibility check because each button hides the dialog before launching, so
 * the result arrives while the dialog is hidden.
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.InputStream

/**
 * 불러오기 메뉴: 프로젝트 파일(Gson), GPX(트랙과 POI 추가), DXF 참고 도면.
 * 파일은 IO 스레드에서 읽고, 결과는 메인 스레드에서 핸들러에 넘긴다.
 * 읽을 수 없는 파일은 토스트만 띄우고 아무것도 바꾸지 않는다.
 */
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
    // Tied to this composition; leaving it cancels loads that are still running.
    val scope = rememberCoroutineScope()

    // 읽기(read)는 IO에서, 적용(apply)은 메인에서; 어느 쪽이든 실패하면 토스트
    fun <T> load(uri: Uri?, read: (InputStream) -> T, apply: (T) -> Unit) {
        // A cancelled picker delivers null, which ends here without a toast.
        if (uri == null) return
        scope.launch(Dispatchers.IO) {
            // A null stream from openInputStream throws inside runCatching and becomes a failed
            // result; use closes the stream even when the parser throws.
            val result = runCatching { context.contentResolver.openInputStream(uri)!!.use(read) }
            withContext(Dispatchers.Main) {
                // getOrThrow rethrows a read failure inside the second runCatching, so read and
                // apply errors share one toast.
                runCatching { apply(result.getOrThrow()) }.onFailure {
                    Toast.makeText(context, "파일을 읽을 수 없습니다: ${it.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // fromJson gives null for empty input; the !! turns that into a failure instead of a null
    // project.
    val projectLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        load(uri, { gson.fromJson(it.reader(), AppProject::class.java)!! }) { project ->
            onProjectLoaded(
                project, sharedPrefs, context, projectName, epsgCode, mapOffsetX, mapOffsetY, altitudeOffset,
                isCalibrationEnabled, calOffsetX, calOffsetY, recordingInterval, previousTrack, recordingTrack,
                poiList, userPolygons, mapUri, themeUri, mapType
            )
        }
    }
    val gpxLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val firstIndex = poiList.value.size + 1
        // firstIndex is taken on the main thread when the picker returns and is passed to
        // parseGpx; with 3 POIs already present it is 4.
        load(uri, { parseGpx(it, firstIndex) }) { (tracks, pois) ->
            onGpxLoaded(tracks, pois, context, previousTrack, poiList)
        }
    }
    val dxfLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val epsg = epsgCode.value
        // epsg is captured before leaving the main thread, so a later change to epsgCode cannot
        // affect a parse already running.
        load(uri, { parseDxf(it, epsg) }) { (lines, polygons) ->
            onReferenceLinesLoaded(lines, polygons, referenceLines, referencePolygons)
            Toast.makeText(
                context, "DXF: 선 ${lines.size}개, 다각형 ${polygons.size}개를 불러왔습니다.", Toast.LENGTH_SHORT
            ).show()
        }
    }

    if (!show.value) return
    AlertDialog(
        onDismissRequest = { show.value = false },
        title = { Text("불러오기") },
        text = {
            Column {
                // Each button hides the dialog first and accepts any type, so format checking is
                // left to the parsers and a wrong file reaches the toast.
                TextButton(onClick = {
                    show.value = false
                    projectLauncher.launch(arrayOf("*/*"))
                }) { Text("프로젝트 열기") }
                TextButton(onClick = {
                    show.value = false
                    gpxLauncher.launch(arrayOf("*/*"))
                }) { Text("GPX 열기") }
                TextButton(onClick = {
                    show.value = false
                    dxfLauncher.launch(arrayOf("*/*"))
                }) { Text("DXF 열기") }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = { show.value = false }) { Text("취소") } }
    )
}
