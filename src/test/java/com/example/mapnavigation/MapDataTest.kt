package com.example.mapnavigation

import android.location.Location
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.mapsforge.core.model.Tile
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapDataTest {
    @Test
    fun transformsToTheProjectCoordinateSystem() {
        val cityHall = Location("gps").apply { latitude = 37.5665; longitude = 126.9780 }
        val p = cityHall.transformCoordinates("5186")!!
        assertEquals(198056.0, p.x, 2.0)
        assertEquals(551885.0, p.y, 2.0)
        assertNull(cityHall.transformCoordinates("999999"))
    }

    @Test
    fun onlineSourceFillsTheTileUrl() {
        val source = OnlineMapSource("VworldStreet", "https://xdworld.vworld.kr/2d/Base/service/{z}/{x}/{y}.png", 0, 19)
        assertEquals(
            "https://xdworld.vworld.kr/2d/Base/service/15/27948/12690.png",
            source.getTileUrl(Tile(27948, 12690, 15.toByte(), 256)).toString()
        )
    }
}
