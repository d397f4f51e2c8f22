/*
 * Returns a shifted copy of a fix; the Location copy keeps time, accuracy and altitude and only
 * latitude and longitude change, so the input stays untouched.
 */
package com.example.mapnavigation

import android.location.Location
import org.mapsforge.core.model.LatLong

/** 점보정 — 위치를 offsetX m 동쪽, offsetY m 북쪽으로 옮긴 사본을 돌려준다. */
fun applyCalibration(location: Location, offsetX: Float, offsetY: Float): Location {
    val moved = LatLong(location.latitude, location.longitude).offset(offsetX, offsetY)
    return Location(location).apply {
        latitude = moved.latitude
        longitude = moved.longitude
    }
}
