package com.example.mapnavigation

/** 프로젝트 파일(Gson)에 저장되는 위치. */
data class SerializableLocation(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val time: Long,
    val accuracy: Float,
    val bearing: Float
)
