/*
 * Checks the map data helpers without UI: projecting a Location into a coordinate system named by
 * its EPSG code, filling an online source's tile URL template, and opening an MBTiles layer
 * written by writeMbtiles.
 */
package com.example.mapnavigation

import android.content.Context
import android.location.Location
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.LatLong
import org.mapsforge.core.model.Tile
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapDataTest {
    @Test
    fun transformsToTheProjectCoordinateSystem() {
        val cityHall = Location("gps").apply { latitude = 37.5665; longitude = 126.9780 }
        // Projected metres are compared within 2 m.
        val p = cityHall.transformCoordinates("5186")!!
        assertEquals(198056.0, p.x, 2.0)
        assertEquals(551885.0, p.y, 2.0)
        // An unknown code gives null instead of throwing.
        assertNull(cityHall.transformCoordinates("999999"))
    }

    @Test
    fun onlineSourceFillsTheTileUrl() {
        // The URL placeholders {z}, {x} and {y} are filled from the tile's zoom, x and y. The last
        // two arguments are the zoom range.
        val source = OnlineMapSource("VworldStreet", "https://xdworld.vworld.kr/2d/Base/service/{z}/{x}/{y}.png", 0, 19)
        assertEquals(
            "https://xdworld.vworld.kr/2d/Base/service/15/27948/12690.png",
            source.getTileUrl(Tile(27948, 12690, 15.toByte(), 256)).toString()
        )
    }

    @Test
    fun mbtilesTakesZoomsFromTilesAndBoundsFromMetadata() {
        val dir = ApplicationProvider.getApplicationContext<Context>().cacheDir
        val layer = MbtilesLayer.open(
            writeMbtiles(File(dir, "r.mbtiles"), mapOf("format" to "png", "bounds" to "126,37,128,38"), listOf(Triple(3, 1, 1), Triple(5, 2, 2)))
        )!!
        // The zoom range comes from the tiles rows, min 3 and max 5, not from metadata.
        assertEquals(3 to 5, layer.minZoom to layer.maxZoom)
        // The bounds value is read as minLon,minLat,maxLon,maxLat, while BoundingBox takes minLat,
        // minLon, maxLat, maxLon.
        assertEquals(BoundingBox(37.0, 126.0, 38.0, 128.0), layer.boundingBox)
        // The center is the box midpoint: (37 + 38) / 2 = 37.5 and (126 + 128) / 2 = 127.
        assertEquals(LatLong(37.5, 127.0), layer.centerPosition)
        layer.onDestroy()
        // A file with metadata but no tiles opens to null.
        assertNull(MbtilesLayer.open(writeMbtiles(File(dir, "e.mbtiles"), mapOf("format" to "png"), emptyList())))
    }
}
