/*
 * Flat-earth shift: one degree of latitude is taken as 111,320 m, and degrees of longitude shrink
 * with cos(latitude).
 */
package com.example.mapnavigation

import kotlin.math.cos
import org.mapsforge.core.model.LatLong

private const val METERS_PER_DEGREE_LAT = 111_320.0

/** x m 동쪽, y m 북쪽으로 옮긴 좌표. */
fun LatLong.offset(x: Double, y: Double): LatLong = LatLong(
    latitude + y / METERS_PER_DEGREE_LAT,
    longitude + x / (METERS_PER_DEGREE_LAT * cos(Math.toRadians(latitude)))
)

fun LatLong.offset(x: Float, y: Float): LatLong = offset(x.toDouble(), y.toDouble())
