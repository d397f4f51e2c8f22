/*
 * Projects an Android Location with proj4j. A fresh EPSG:4326-to-target transform is built on
 * every call, while one CRSFactory is shared across calls.
 */
package com.example.mapnavigation

import android.location.Location
import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateTransformFactory
import org.locationtech.proj4j.ProjCoordinate

private val crsFactory = CRSFactory()

/** WGS84 위치를 EPSG 코드의 좌표(x 동, y 북)로 바꾼다. 알 수 없는 코드면 null. */
fun Location.transformCoordinates(epsgCode: String): ProjCoordinate? = try {
    val transform = CoordinateTransformFactory().createTransform(
        crsFactory.createFromName("EPSG:4326"),
        crsFactory.createFromName("EPSG:$epsgCode")
    )
    // proj4j takes x before y, so longitude is passed first.
    transform.transform(ProjCoordinate(longitude, latitude), ProjCoordinate())
} catch (e: Exception) {
    null
}
