package com.example.mapnavigation

import android.content.Context
import android.location.Location
import android.widget.Toast
import androidx.compose.runtime.MutableState

/**
 * GPX 파일 로드 완료 시 호출되는 핸들러 함수입니다.
 * 로드된 트랙과 POI 데이터를 기존 상태에 추가합니다.
 *
 * @param loadedTracks 로드된 트랙 데이터
 * @param loadedPois 로드된 POI 데이터
 * @param context 안드로이드 컨텍스트 (토스트 메시지 표시용)
 * @param previousTrackState 이전 트랙 상태
 * @param poiListState POI 리스트 상태
 */
fun onGpxLoaded(
    loadedTracks: List<Location>,
    loadedPois: List<PoiPoint>,
    context: Context,
    previousTrackState: MutableState<List<Location>>,
    poiListState: MutableState<List<PoiPoint>>
) {
    // Appends to existing tracks rather than replacing them, so loading the same file twice
    // duplicates its points and POIs.
    previousTrackState.value = previousTrackState.value + loadedTracks
    poiListState.value = poiListState.value + loadedPois

    Toast.makeText(context, "GPX 파일을 불러왔습니다.", Toast.LENGTH_SHORT).show()
}
