package com.example.mapnavigation

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState

/**
 * 프로젝트 로드 완료 시 호출되는 핸들러 함수입니다.
 * 로드된 프로젝트 데이터로 애플리케이션의 모든 상태를 업데이트합니다.
 *
 * @param project 로드된 프로젝트 데이터
 * @param sharedPrefs 공유 환경설정
 * @param context 안드로이드 컨텍스트 (토스트 메시지 표시용)
 * @param projectNameState 프로젝트 이름 상태
 * @param epsgCodeState EPSG 코드 상태
 * @param mapOffsetXState 지도 X 오프셋 상태
 * @param mapOffsetYState 지도 Y 오프셋 상태
 * @param altitudeOffsetState 고도 오프셋 상태
 * @param isCalibrationEnabledState 보정 활성화 상태
 * @param calOffsetXState 보정 X 오프셋 상태
 * @param calOffsetYState 보정 Y 오프셋 상태
 * @param recordingIntervalState 녹화 간격 상태
 * @param previousTrackState 이전 트랙 상태
 * @param recordingTrackState 녹화 트랙 상태
 * @param poiListState POI 리스트 상태
 * @param userPolygonsState 사용자 폴리곤 상태
 * @param mapUriState 지도 URI 상태
 * @param themeUriState 테마 URI 상태
 * @param mapTypeState 지도 유형 상태
 */
fun onProjectLoaded(
    project: AppProject,
    sharedPrefs: SharedPreferences,
    context: Context,
    projectNameState: MutableState<String>,
    epsgCodeState: MutableState<String>,
    mapOffsetXState: MutableState<Float>,
    mapOffsetYState: MutableState<Float>,
    altitudeOffsetState: MutableState<Float>,
    isCalibrationEnabledState: MutableState<Boolean>,
    calOffsetXState: MutableState<Float>,
    calOffsetYState: MutableState<Float>,
    recordingIntervalState: MutableState<Float>,
    previousTrackState: MutableState<List<Location>>,
    recordingTrackState: MutableState<List<Location>>,
    poiListState: MutableState<List<PoiPoint>>,
    userPolygonsState: MutableState<List<List<Location>>>,
    mapUriState: MutableState<Uri?>,
    themeUriState: MutableState<Uri?>,
    mapTypeState: MutableState<MapType>
) {
    projectNameState.value = project.name
    epsgCodeState.value = project.epsgCode
    mapOffsetXState.value = project.mapOffsetX
    mapOffsetYState.value = project.mapOffsetY
    altitudeOffsetState.value = project.altitudeOffset
    isCalibrationEnabledState.value = project.isCalibrationEnabled
    calOffsetXState.value = project.calOffsetX
    calOffsetYState.value = project.calOffsetY
    recordingIntervalState.value = project.recordingInterval

    // 직렬화 가능한 객체를 실제 Location 객체로 변환
    val loadedTracks =
        project.tracks.map { serLoc: SerializableLocation ->
            Location("project").apply {
                // Setting accuracy and bearing also marks them as present, even when the saved
                // value is zero.
                latitude = serLoc.latitude
                longitude = serLoc.longitude
                altitude = serLoc.altitude
                time = serLoc.time
                accuracy = serLoc.accuracy
                bearing = serLoc.bearing
            }
        }
    // Unlike a GPX load, this replaces the previous track instead of appending to it.
    previousTrackState.value = loadedTracks
    // Any in-progress recording is dropped so it cannot mix with the loaded project's track.
    recordingTrackState.value = emptyList() // 녹화 중이던 트랙은 초기화

    // 직렬화 가능한 POI를 실제 PoiPoint 객체로 변환
    val loadedPois =
        project.pois.map { serPoi: SerializablePoiPoint ->
            PoiPoint(
                location =
                    Location("project").apply {
                        // Same six fields as the track conversion; other Location fields keep
                        // their defaults.
                        latitude = serPoi.location.latitude
                        longitude = serPoi.location.longitude
                        altitude = serPoi.location.altitude
                        time = serPoi.location.time
                        accuracy = serPoi.location.accuracy
                        bearing = serPoi.location.bearing
                    },
                name = serPoi.name,
                iconIndex = serPoi.iconIndex,
            )
        }
    poiListState.value = loadedPois

    // 직렬화 가능한 폴리곤을 실제 Location 객체 리스트의 리스트로 변환
    val loadedPolygons =
        project.polygons.map { serPolygon ->
            serPolygon.map { serLoc ->
                Location("project").apply {
                    // Each inner list is one polygon; empty polygons are kept as empty lists.
                    latitude = serLoc.latitude
                    longitude = serLoc.longitude
                    altitude = serLoc.altitude
                    time = serLoc.time
                    accuracy = serLoc.accuracy
                    bearing = serLoc.bearing
                }
            }
        }
    userPolygonsState.value = loadedPolygons

    // A null URI in the project keeps the currently shown map or theme instead of clearing it.
    project.mapUri?.let { mapUriState.value = Uri.parse(it) }
    project.themeUri?.let { themeUriState.value = Uri.parse(it) }
    // Must run before the preferences block, which reads mapType from this state.
    mapTypeState.value = project.mapType

    // 로드된 프로젝트의 데이터를 SharedPreferences에도 저장
    sharedPrefs.edit().apply {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        putString("project_name", project.name)
        putString("epsg_code", project.epsgCode)
        putFloat("map_offset_x", project.mapOffsetX)
        putFloat("map_offset_y", project.mapOffsetY)
        putFloat("altitude_offset", project.altitudeOffset)
        putBoolean("is_calibrated", project.isCalibrationEnabled)
        putFloat("cal_offset_x", project.calOffsetX)
        putFloat("cal_offset_y", project.calOffsetY)
        putFloat("recording_interval", project.recordingInterval)
        putString("map_type", mapTypeState.value.name)
    }.apply()

    // NTRIP 설정도 별도로 불러와서 저장 (null 체크 포함)
    project.ntripServer?.let { sharedPrefs.edit().putString("ntrip_server", it).apply() }
    // Each NTRIP field is saved in its own edit; a null field leaves the stored value untouched
    // rather than removing it.
    project.ntripPort?.let { sharedPrefs.edit().putString("ntrip_port", it).apply() }
    project.ntripUser?.let { sharedPrefs.edit().putString("ntrip_user", it).apply() }
    project.ntripPassword?.let { sharedPrefs.edit().putString("ntrip_password", it).apply() }
    project.ntripMountpoint?.let { sharedPrefs.edit().putString("ntrip_mountpoint", it).apply() }

    Toast.makeText(context, "프로젝트 '${project.name}'를 불러왔습니다.", Toast.LENGTH_SHORT).show()
}
