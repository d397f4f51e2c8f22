/*
 * Builds a minimal mapsforge binary map file for tests covering a latitude/longitude box. It
 * writes the magic string, a fixed-size header with one sub-file at base zoom 12, and a tile
 * index. The index has one entry per base-zoom tile in the box, and every entry carries the same
 * offset, so all tiles are empty.
 */
package com.example.mapnavigation

import java.io.DataOutputStream
import java.io.File
import kotlin.math.roundToInt
import org.mapsforge.core.util.MercatorProjection

/**
 * Writes a mapsforge binary map (version 3) of the given box that holds no data: the header and
 * one sub-file whose tile index gives every base-zoom tile the same offset, so each tile is empty.
 */
fun writeMapFile(file: File, minLat: Double, minLon: Double, maxLat: Double, maxLon: Double): File {
    val baseZoom: Byte = 12
    // Tile X grows eastward, so the column count runs from minLon to maxLon inclusive.
    val columns = MercatorProjection.longitudeToTileX(maxLon, baseZoom) - MercatorProjection.longitudeToTileX(minLon, baseZoom) + 1
    // Tile Y grows southward, so minLat gives the larger Y.
    val rows = MercatorProjection.latitudeToTileY(minLat, baseZoom) - MercatorProjection.latitudeToTileY(maxLat, baseZoom) + 1
    // Each index entry is 5 bytes: one byte then an int, as written below.
    val indexSize = 5 * columns * rows
    // The 72 bytes after the size field: version 4, file size 8, date 8, box 16, tile size 2,
    // projection 1 + 8, flags 1, two tag counts 2 + 2, sub-file count 1, and one sub-file entry 3
    // + 8 + 8.
    val headerSize = 72
    // 20 bytes of magic string and the 4-byte header size come before the header.
    val subFileStart = 20 + 4 + headerSize
    DataOutputStream(file.outputStream().buffered()).use { out ->
        out.writeBytes("mapsforge binary OSM")
        out.writeInt(headerSize)
        out.writeInt(3)
        // The file size is the start of the sub-file plus its index, with no tile data after it.
        out.writeLong(subFileStart + indexSize.toLong())
        out.writeLong(System.currentTimeMillis())
        // Coordinates are stored as integer microdegrees.
        listOf(minLat, minLon, maxLat, maxLon).forEach { out.writeInt((it * 1e6).roundToInt()) }
        out.writeShort(256)
        out.writeByte("Mercator".length)
        out.writeBytes("Mercator")
        out.writeByte(0) // no optional fields
        out.writeShort(0) // POI tags
        out.writeShort(0) // way tags
        out.writeByte(1) // sub-files
        // Base zoom, then minimum zoom 0 and maximum zoom 21 of the sub-file.
        out.writeByte(baseZoom.toInt()); out.writeByte(0); out.writeByte(21)
        out.writeLong(subFileStart.toLong())
        out.writeLong(indexSize.toLong())
        repeat(columns * rows) {
            out.writeByte(0)
            // Every entry points just past the index, so each tile's data has zero length.
            out.writeInt(indexSize)
        }
    }
    return file
}
