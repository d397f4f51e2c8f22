package com.example.mapnavigation

/** 기본 지도 종류. 이름(name)이 prefs의 "map_type"에 저장된다. */
enum class MapType { OFFLINE, MBTILES, GOOGLE_SATELLITE, VWORLD_STREET, VWORLD_SATELLITE }
