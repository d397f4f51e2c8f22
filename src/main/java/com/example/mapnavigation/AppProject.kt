package com.example.mapnavigation

/** 프로젝트 파일 — saveProject가 Gson으로 쓰고 onProjectLoaded가 읽는다. */
data class AppProject(
    val name: String,
    val epsgCode: String,
    val mapOffsetX: Float,
    val mapOffsetY: Float,
    val altitudeOffset: Float,
    val isCalibrationEnabled: Boolean,
    val calOffsetX: Float,
    val calOffsetY: Float,
    val recordingInterval: Float,
    val tracks: List<SerializableLocation>,
    val pois: List<SerializablePoiPoint>,
    val polygons: List<List<SerializableLocation>>,
    val mapUri: String?,
    val themeUri: String?,
    val ntripServer: String?,
    val ntripPort: String?,
    val ntripUser: String?,
    val ntripPassword: String?,
    val ntripMountpoint: String?,
    val mapType: MapType
)
