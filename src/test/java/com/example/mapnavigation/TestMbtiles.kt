/*
 * Creates an MBTiles SQLite database for tests with the given metadata rows and one tile row per
 * (zoom, column, row) triple. Every tile holds the same blank PNG.
 */
package com.example.mapnavigation

import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.File

/** Writes an MBTiles file: the metadata rows and a blank 256 px PNG at each (zoom, column, row). */
fun writeMbtiles(file: File, metadata: Map<String, String>, tiles: List<Triple<Int, Int, Int>>): File {
    // A 256 × 256 ARGB bitmap, encoded to PNG once and reused for every tile.
    val png = ByteArrayOutputStream().also {
        Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()
    // CREATE TABLE fails if the tables already exist, so the file must be new.
    SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)")
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
        metadata.forEach { (k, v) -> db.execSQL("INSERT INTO metadata VALUES (?, ?)", arrayOf(k, v)) }
        // tile_row is stored exactly as given, with no row flipping.
        for ((z, x, y) in tiles) db.execSQL("INSERT INTO tiles VALUES (?, ?, ?, ?)", arrayOf(z, x, y, png))
    }
    return file
}
