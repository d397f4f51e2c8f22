/*
 * Builds the whole DXF text in memory as code/value line pairs and writes it in one call, so a
 * failed coordinate transform throws before output receives any bytes. The stream is not closed
 * here.
 */
package com.example.mapnavigation

import android.location.Location
import org.locationtech.proj4j.ProjCoordinate
import java.io.OutputStream
import java.util.Locale

/**
 * POI(POINT와 이름 TEXT), 트랙(LWPOLYLINE), 사용자 다각형(닫힌 LWPOLYLINE)을 DXF로 쓴다.
 * 좌표는 epsgCode 좌표계("4326"이면 경도/위도), 색은 가장 가까운 ACI 번호.
 */
fun exportDxf(
    output: OutputStream,
    epsgCode: String,
    pois: List<PoiPoint>,
    track: List<Location>,
    polygons: List<List<Location>>,
    textHeight: Double,
    textColor: Int,
    pointColor: Int,
    trackColor: Int
) {
    val sb = StringBuilder()
    fun group(code: Int, value: Any) {
        sb.append(code).append('\n').append(value).append('\n')
    }
    fun xy(location: Location, xCode: Int) {
        // For "4326", x is longitude and y is latitude; other codes go through
        // transformCoordinates, and a null result aborts the export.
        val p = if (epsgCode == "4326") {
            ProjCoordinate(location.longitude, location.latitude)
        } else {
            location.transformCoordinates(epsgCode) ?: throw IllegalArgumentException("EPSG:$epsgCode")
        }
        group(xCode, String.format(Locale.US, "%.8f", p.x))
        // Y uses the x code plus 10 (10 → 20); Locale.US keeps '.' as the decimal separator.
        group(xCode + 10, String.format(Locale.US, "%.8f", p.y))
    }
    fun polyline(points: List<Location>, layer: String, closed: Boolean, color: Int?) {
        group(0, "LWPOLYLINE")
        group(8, layer)
        color?.let { group(62, argbToAci(it)) }
        group(90, points.size)
        // Group 90 holds the vertex count and flag 1 in group 70 closes the shape; user polygons
        // pass no color, so they get no 62 group.
        group(70, if (closed) 1 else 0)
        points.forEach { xy(it, 10) }
    }

    group(0, "SECTION")
    group(2, "ENTITIES")
    pois.forEach { poi ->
        group(0, "POINT")
        group(8, "POI")
        group(62, argbToAci(pointColor))
        xy(poi.location, 10)
        group(0, "TEXT")
        group(8, "POI")
        group(62, argbToAci(textColor))
        xy(poi.location, 10)
        group(40, textHeight)
        group(1, poi.name)
    }
    if (track.isNotEmpty()) polyline(track, "TRACK", false, trackColor)
    polygons.forEach { polyline(it, "POLYGON", true, null) }
    group(0, "ENDSEC")
    group(0, "EOF")
    output.write(sb.toString().toByteArray())
}
