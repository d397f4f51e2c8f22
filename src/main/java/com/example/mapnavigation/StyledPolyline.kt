package com.example.mapnavigation

import org.mapsforge.core.model.LatLong

/** 참고 도면(DXF)의 선 — 색과 굵기를 함께 가진다. */
data class StyledPolyline(val points: List<LatLong>, val strokeColor: Int, val strokeWidth: Float)
