/*
 * Reads an ASCII DXF as alternating code and value lines. For each entity in the ENTITIES section
 * it collects the coordinate, flag and color codes, then turns each finished LINE or LWPOLYLINE
 * into a styled polyline or polygon in WGS84 coordinates.
 */
package com.example.mapnavigation

import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateTransformFactory
import org.locationtech.proj4j.ProjCoordinate
import org.mapsforge.core.model.LatLong
import java.io.InputStream

/**
 * DXF 참고 도면을 읽는다: ENTITIES 구역의 LINE과 LWPOLYLINE만.
 * 닫힌 LWPOLYLINE(70번 플래그 1비트)은 다각형, 나머지는 선. 색은 62번(ACI).
 * 좌표는 프로젝트의 EPSG 코드로 보고 WGS84로 바꾼다("4326"이면 x=경도, y=위도).
 */
fun parseDxf(input: InputStream, epsgCode: String): Pair<List<StyledPolyline>, List<StyledPolygon>> {
    // The transform is built even for 4326, although toLatLong bypasses it in that case.
    val crs = CRSFactory()
    val transform = CoordinateTransformFactory().createTransform(
        crs.createFromName("EPSG:$epsgCode"), crs.createFromName("EPSG:4326")
    )
    fun toLatLong(x: Double, y: Double): LatLong = if (epsgCode == "4326") {
        LatLong(y, x)
    } else {
        val p = transform.transform(ProjCoordinate(x, y), ProjCoordinate())
        LatLong(p.y, p.x)
    }

    // 그룹 코드와 값이 한 줄씩 번갈아 온다
    val lines = input.bufferedReader().readLines()
    // An odd trailing line is dropped, and a code line that is not an integer throws
    // NumberFormatException.
    val pairs = (0 until lines.size / 2).map { lines[2 * it].trim().toInt() to lines[2 * it + 1].trim() }

    val polylines = mutableListOf<StyledPolyline>()
    val polygons = mutableListOf<StyledPolygon>()
    var inEntities = false
    var type = ""
    val xs = mutableListOf<Double>()
    val ys = mutableListOf<Double>()
    var flags = 0
    var color = 256

    // Runs at every 0 code, so an entity is emitted only when the next entity or ENDSEC begins.
    fun finish() {
        if (type != "LINE" && type != "LWPOLYLINE") return
        // The x and y lists are paired by index; zip stops at the shorter list.
        val points = xs.zip(ys) { x, y -> toLatLong(x, y) }
        val argb = aciToArgb(color)
        if (type == "LWPOLYLINE" && flags and 1 == 1) {
            // Masking with 0x40FFFFFF keeps the RGB and cuts the fill's alpha, e.g. 0xFFFF0000
            // becomes 0x40FF0000, while the outline keeps the full color.
            polygons += StyledPolygon(points, argb and 0x40FFFFFF, argb, 3f)
        } else {
            polylines += StyledPolyline(points, argb, 3f)
        }
    }

    for ((code, value) in pairs) {
        when {
            // This branch comes first so ENTITIES is detected before the outside-section skip.
            code == 2 && value == "ENTITIES" -> inEntities = true
            !inEntities -> continue
            code == 0 -> {
                finish()
                // After ENDSEC, the remaining pairs fall into the skip branch above.
                if (value == "ENDSEC") inEntities = false
                type = value
                xs.clear()
                ys.clear()
                flags = 0
                // Each entity starts at 256; that value stays when the entity has no 62 code.
                color = 256
            }
            // LINE의 끝점은 11/21, 정점과 시작점은 10/20
            code == 10 || code == 11 -> xs += value.toDouble()
            code == 20 || code == 21 -> ys += value.toDouble()
            code == 70 -> flags = value.toInt()
            code == 62 -> color = value.toInt()
        }
    }
    return polylines to polygons
}
