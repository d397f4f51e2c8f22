package com.example.mapnavigation

import org.mapsforge.core.model.LatLong

/** 참고 도면(DXF)의 닫힌 도형 — 채움색, 외곽선 색과 굵기를 함께 가진다. */
data class StyledPolygon(val points: List<LatLong>, val fillColor: Int, val strokeColor: Int, val strokeWidth: Float)
