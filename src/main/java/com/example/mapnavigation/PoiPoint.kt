package com.example.mapnavigation

import android.location.Location

/** 관심 지점. iconIndex는 순번이며 마커에 "%02d"로 그려진다. */
data class PoiPoint(val location: Location, val name: String, val iconIndex: Int)
