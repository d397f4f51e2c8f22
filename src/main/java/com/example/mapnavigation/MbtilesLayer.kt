/*
 * Renders raster tiles from a read-only MBTiles SQLite database as a map layer. open reads the
 * metadata table, falls back to the tiles table for the zoom range and rejects vector sets. draw
 * turns the visible bounding box into tile index ranges and gets each tile through tileEntry.
 * tileEntry checks the LRU cache, then decodes the tile from the database or crops a parent tile
 * for over-zoom, and scales the result to the display tile size. The cache and the closed flag are
 * shared state; once onDestroy runs, draw and readTileBlob return without touching the database.
 */
package com.example.mapnavigation

import android.database.sqlite.SQLiteDatabase
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.File
import kotlin.io.use
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.tan
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.LatLong
import org.mapsforge.core.model.Point
import org.mapsforge.map.android.graphics.AndroidBitmap
import org.mapsforge.map.layer.Layer

internal class MbtilesLayer private constructor(
    private val db: SQLiteDatabase,
    val minZoom: Int,
    val maxZoom: Int,
    /** True unless the scheme is XYZ: rows are then stored in TMS order and get flipped. */
    private val flipY: Boolean,
    val boundingBox: BoundingBox?,
    val centerPosition: LatLong?,
) : Layer() {

    /**
     * Bounded tile cache. Values carry their entry size so empty (absent) tiles
     * can be remembered too — that's what keeps over-zoom and pan from
     * re-querying the DB / re-decoding for tiles we already know are blank.
     */
    private class TileEntry(val bitmap: AndroidBitmap?, val byteSize: Int)

    /**
     * Entries are weighed by their byteSize, so the 48 MiB budget counts decoded bitmap bytes.
     * Each blank tile costs 1, so many blanks can be remembered cheaply.
     */
    private val cache = object : LruCache<String, TileEntry>(CACHE_BYTES) {
        override fun sizeOf(key: String, value: TileEntry): Int = value.byteSize
    }

    private var closed = false

    override fun draw(
        boundingBox: BoundingBox,
        zoomLevel: Byte,
        canvas: Canvas,
        topLeftPoint: Point,
    ) {
        // Only zooms below minZoom are skipped here; zooms above maxZoom go on and are served by
        // over-zoom in tileEntry.
        if (closed) return
        val dm = displayModel ?: return
        val tileSize = dm.tileSize
        if (tileSize <= 0) return
        val z = zoomLevel.toInt()
        if (z < minZoom) return

        // coerceIn keeps the indices inside 0 until 2^z when the box reaches past the world edge.
        // yMin comes from maxLatitude because tile rows count southward.
        val tilesPerAxis = 1 shl z
        val xMin = lonToTileX(boundingBox.minLongitude, z).coerceIn(0, tilesPerAxis - 1)
        val xMax = lonToTileX(boundingBox.maxLongitude, z).coerceIn(0, tilesPerAxis - 1)
        val yMin = latToTileY(boundingBox.maxLatitude, z).coerceIn(0, tilesPerAxis - 1)
        val yMax = latToTileY(boundingBox.minLatitude, z).coerceIn(0, tilesPerAxis - 1)

        for (tx in xMin..xMax) {
            for (ty in yMin..yMax) {
                val entry = tileEntry(z, tx, ty, tileSize)
                val tileBitmap = entry.bitmap ?: continue
                // Pixel offset of the tile relative to the view's top-left. For example, tileSize
                // 256, tx 3 and topLeftPoint.x 700 give 768 − 700 = 68.
                val left = (tileSize.toDouble() * tx - topLeftPoint.x).roundToInt()
                val top = (tileSize.toDouble() * ty - topLeftPoint.y).roundToInt()
                try {
                    canvas.drawBitmap(tileBitmap, left, top)
                } catch (_: Exception) {
                    // Skip a tile that fails to draw rather than crash.
                }
            }
        }
    }

    /** Closes the database when the layer is destroyed. */
    override fun onDestroy() {
        // closed is set before the database closes, so later draw and readTileBlob calls return
        // early.
        closed = true
        cache.evictAll()
        try {
            db.close()
        } catch (_: Exception) {
        }
        super.onDestroy()
    }

    private fun tileEntry(z: Int, x: Int, y: Int, tileSize: Int): TileEntry {
        // tileSize is part of the key, so a change in display tile size never reuses a bitmap
        // scaled for the old size.
        val key = "$z/$x/$y@$tileSize"
        cache.get(key)?.let { return it }

        val native = if (z <= maxZoom) {
            decodeTile(z, x, y)
        } else {
            overzoomFromParent(z, x, y)
        }
        // A missing or undecodable tile is cached as an empty entry, so panning over it does not
        // query the database again.
        val entry = if (native == null) {
            TileEntry(null, EMPTY_ENTRY_COST)
        } else {
            val scaled = if (native.width == tileSize && native.height == tileSize) {
                native
            } else {
                android.graphics.Bitmap.createScaledBitmap(native, tileSize, tileSize, true)
            }
            // coerceAtLeast(1) keeps every entry's size positive for the LruCache accounting.
            TileEntry(AndroidBitmap(scaled), scaled.byteCount.coerceAtLeast(1))
        }
        cache.put(key, entry)
        return entry
    }

    /**
     * Crop the matching part of the parent tile at [maxZoom] for
     * over-zoom. Only attempted within [MAX_OVERZOOM] levels.
     */
    private fun overzoomFromParent(z: Int, x: Int, y: Int): android.graphics.Bitmap? {
        val delta = z - maxZoom
        // Beyond MAX_OVERZOOM levels no crop is tried; tileEntry then caches the tile as blank.
        if (delta !in 1..MAX_OVERZOOM) return null
        val parent = decodeTile(maxZoom, x shr delta, y shr delta) ?: return null
        val scale = 1 shl delta
        // Worked example: maxZoom 14, z 16 gives delta 2 and scale 4. For x = 13, the parent
        // column is 3, a 256 px parent gives cropW 64, and offX = (13 − 12) × 64 = 64.
        val cropW = parent.width / scale
        val cropH = parent.height / scale
        // A parent smaller than scale pixels would give a zero-width crop, so it is rejected.
        if (cropW < 1 || cropH < 1) return null
        val offX = (x - ((x shr delta) shl delta)) * cropW
        val offY = (y - ((y shr delta) shl delta)) * cropH
        return try {
            android.graphics.Bitmap.createBitmap(parent, offX, offY, cropW, cropH)
        } catch (_: Exception) {
            null
        }
    }

    private fun decodeTile(z: Int, x: Int, y: Int): android.graphics.Bitmap? {
        val bytes = readTileBlob(z, x, y) ?: return null
        return try {
            val options = BitmapFactory.Options().apply {
                inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888
            }
            // BitmapFactory returns null for bytes it cannot decode, and that null becomes a blank
            // tile.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        } catch (_: Exception) {
            null
        }
    }

    private fun readTileBlob(z: Int, x: Int, y: Int): ByteArray? {
        if (closed) return null
        // When flipY is set, the XYZ row is mirrored into TMS order: at z = 2, y = 1 becomes row 4
        // − 1 − 1 = 2.
        val row = if (flipY) (1 shl z) - 1 - y else y
        return try {
            db.rawQuery(
                "SELECT tile_data FROM tiles " +
                    "WHERE zoom_level=? AND tile_column=? AND tile_row=? LIMIT 1",
                arrayOf(z.toString(), x.toString(), row.toString()),
            ).use { c -> if (c.moveToFirst()) c.getBlob(0) else null }
        } catch (_: Exception) {
            null
        }
    }

    internal companion object {
        const val MAX_OVERZOOM = 4
        private const val EMPTY_ENTRY_COST = 1
        private const val CACHE_BYTES = 48 * 1024 * 1024

        /** Open a local .mbtiles file; returns null if it isn't a readable raster tile pyramid. */
        fun open(file: File): MbtilesLayer? {
            // The file is opened read-only. Every later failure path closes db before returning
            // null, so a rejected file leaves no handle open.
            if (!file.exists() || !file.canRead()) return null
            val db = try {
                SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
            } catch (_: Exception) {
                return null
            }
            return try {
                val meta = readMetadata(db)
                val format = meta["format"]?.lowercase()
                // A format naming pbf or mvt marks vector tiles, which this layer cannot draw as
                // bitmaps.
                if (format != null && (format.contains("pbf") || format.contains("mvt"))) {
                    // Vector tile set — not renderable as raster bitmaps.
                    db.close(); return null
                }
                var minZ = meta["minzoom"]?.trim()?.toIntOrNull()
                var maxZ = meta["maxzoom"]?.trim()?.toIntOrNull()
                // The tiles table fills in whichever zoom bound the metadata lacks or cannot
                // parse. If the table is empty, the file is rejected.
                if (minZ == null || maxZ == null) {
                    val range = readZoomRange(db)
                    if (range == null) { db.close(); return null } // no tiles
                    minZ = minZ ?: range.first
                    maxZ = maxZ ?: range.second
                }
                // Both values are non-null by this point; the ?: 0 defaults only satisfy the
                // nullable type.
                val lo = minZ ?: 0
                val hi = maxZ ?: 0
                if (lo > hi) { db.close(); return null }

                val scheme = meta["scheme"]?.lowercase()?.trim()
                // Only xyz, osm and slippy rows are read as stored. Any other scheme, including a
                // missing one, is treated as TMS and flipped.
                val flipY = !(scheme == "xyz" || scheme == "osm" || scheme == "slippy")

                var bbox: BoundingBox? = null
                var center: LatLong? = null
                meta["bounds"]?.split(",")?.mapNotNull { it.trim().toDoubleOrNull() }
                    ?.takeIf { it.size == 4 }?.let { b ->
                        val minLat = b[1].coerceIn(-85.05112878, 85.05112878)
                        val maxLat = b[3].coerceIn(-85.05112878, 85.05112878)
                        if (minLat < maxLat && b[0] < b[2]) {
                            bbox = BoundingBox(minLat, b[0], maxLat, b[2])
                            center = LatLong((minLat + maxLat) / 2.0, (b[0] + b[2]) / 2.0)
                        }
                    }
                // A valid metadata center replaces the one derived from bounds. Its latitude must
                // lie within the Mercator limit.
                meta["center"]?.split(",")?.mapNotNull { it.trim().toDoubleOrNull() }
                    ?.let { c ->
                        if (c.size >= 2 && abs(c[1]) <= 85.05112878) {
                            center = LatLong(c[1], c[0]) // stored as lon,lat[,zoom]
                        }
                    }

                MbtilesLayer(db, lo, hi, flipY, bbox, center)
            } catch (_: Exception) {
                try { db.close() } catch (_: Exception) {}
                null
            }
        }

        private fun readMetadata(db: SQLiteDatabase): Map<String, String> {
            val out = HashMap<String, String>()
            try {
                db.rawQuery("SELECT name, value FROM metadata", null).use { c ->
                    while (c.moveToNext()) {
                        val k = c.getString(0)
                        val v = c.getString(1)
                        // Keys are lowercased and trimmed, but values are kept as stored. If the
                        // query fails, an empty map comes back, so open falls back to the tiles
                        // table.
                        if (k != null && v != null) out[k.lowercase().trim()] = v
                    }
                }
            } catch (_: Exception) {
            }
            return out
        }

        /**
         * MIN and MAX return one row of NULLs for an empty table, which the isNull checks turn
         * into null.
         */
        private fun readZoomRange(db: SQLiteDatabase): Pair<Int, Int>? = try {
            db.rawQuery("SELECT MIN(zoom_level), MAX(zoom_level) FROM tiles", null).use { c ->
                if (c.moveToFirst() && !c.isNull(0) && !c.isNull(1)) {
                    c.getInt(0) to c.getInt(1)
                } else null
            }
        } catch (_: Exception) {
            null
        }

        /**
         * At z 1, longitude 0 gives floor(0.5 × 2) = 1. Longitude 180 gives 2^z, one past the last
         * tile, which draw clamps.
         */
        fun lonToTileX(lon: Double, z: Int): Int =
            floor((180.0 + lon) / 360.0 * (1 shl z)).toInt()

        fun latToTileY(lat: Double, z: Int): Int {
            // At z 1, latitude 0 gives floor((1 − 0) / 2 × 2) = 1, the first southern row.
            val rad = lat.coerceIn(-85.05112878, 85.05112878) * PI / 180.0
            val n = 1 shl z
            return floor(
                (1.0 - ln(tan(rad) + 1.0 / cos(rad)) / PI) / 2.0 * n,
            ).toInt()
        }

        /** Default zoom: [maxZoom] capped at 17, but never below [minZoom]. */
        fun preferredZoom(minZoom: Int, maxZoom: Int): Byte =
            maxZoom.coerceAtMost(17).coerceAtLeast(minZoom).toByte()
    }
}
