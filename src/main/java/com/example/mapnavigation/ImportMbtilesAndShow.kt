/*
 * Copies the picked document into a local file, then opens it as an MBTiles layer to check that it
 * holds image tiles and to read its zoom range. A null from the copy step or from the layer open
 * shows a long Toast and returns, leaving the map state and the preferences unchanged. On success
 * the probe layer is destroyed. Then, on the main dispatcher, the file's absolute path and
 * MapType.MBTILES go into the Compose states and SharedPreferences, and a Toast reports the zoom
 * range.
 */
package com.example.mapnavigation

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importMbtilesAndShow(
    context: Context,
    picked: Uri,
    sharedPrefs: SharedPreferences,
    mbtilesPathState: MutableState<String?>,
    mapTypeState: MutableState<MapType>
) {
    val file = importMbtilesFile(context, picked)
    if (file == null) {
        withContext(Dispatchers.Main) {
            Toast.makeText(
                context, "파일을 읽을 수 없습니다.", Toast.LENGTH_LONG
            ).show()
        }
        return
    }

    // 우리가 처리할 수 있는 MBTiles(이미지 타일 포맷)인지 열어서 확인
    val probe = MbtilesLayer.open(file)
    // The open acts only as a check here, so a null result means the file cannot be shown as an
    // image tile map.
    if (probe == null) {
        withContext(Dispatchers.Main) {
            Toast.makeText(
                context,
                "사용할 수 없는 MBTiles 입니다. (이미지 타일이 담긴 파일만 지원)",
                Toast.LENGTH_LONG
            ).show()
        }
        return
    }
    val minZ = probe.minZoom
    val maxZ = probe.maxZoom
    // The zoom range is read before onDestroy, and no layer from this check stays open once the
    // state is switched.
    probe.onDestroy()

    val path = file.absolutePath
    val fileName = file.name
    // Compose state and the Toast are touched only on the main dispatcher, and apply() writes the
    // preferences in the background.
    withContext(Dispatchers.Main) {
        mbtilesPathState.value = path
        mapTypeState.value = MapType.MBTILES
        // 선택한 MBTiles 경로와 지도 종류 저장
        sharedPrefs.edit()
            .putString("mbtiles_path", path)
            .putString("map_type", "MBTILES")
            .apply()
        Toast.makeText(
            context,
            "이미지 지도를 불러왔습니다: $fileName (줌 $minZ~$maxZ)",
            Toast.LENGTH_LONG
        ).show()
    }
}
