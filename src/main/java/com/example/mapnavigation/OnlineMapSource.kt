/*
 * Adapts a {x}/{y}/{z} URL template to a mapsforge online tile source. The host is taken once from
 * the template, with the placeholders set to 0 so it parses as a URL, and uses port 443.
 */
package com.example.mapnavigation

import java.net.URL
import org.mapsforge.core.model.Tile
import org.mapsforge.map.layer.download.tilesource.OnlineTileSource

/** 온라인 타일 지도 — urlTemplate의 {x} {y} {z}를 타일 좌표로 바꾼 주소에서 타일을 받는다. */
class OnlineMapSource(
    name: String,
    private val urlTemplate: String,
    minZoom: Int,
    maxZoom: Int
) : OnlineTileSource(arrayOf(URL(urlTemplate.replace(Regex("\\{[xyz]}"), "0")).host), 443) {
    init {
        setName(name)
        setZoomLevelMin(minZoom.toByte())
        setZoomLevelMax(maxZoom.toByte())
        setUserAgent("MapNavigation")
    }

    /**
     * Example: a template ending in /{z}/{x}/{y}.png, with tile x 3, y 5 and zoom 4, ends in
     * /4/3/5.png.
     */
    override fun getTileUrl(tile: Tile): URL = URL(
        urlTemplate.replace("{x}", tile.tileX.toString())
            .replace("{y}", tile.tileY.toString())
            .replace("{z}", tile.zoomLevel.toString())
    )
}
