package com.example.mapnavigation

/** 프로젝트 파일(Gson)에 저장되는 POI. */
data class SerializablePoiPoint(val name: String, val location: SerializableLocation, val iconIndex: Int)
