/*
 * Copies the picked file through copyVerified; any exception is printed and turned into null.
 */
package com.example.mapnavigation

import android.content.Context
import android.net.Uri

/** 고른 MBTiles 파일을 앱 저장소로 복사한다. 읽을 수 없으면 null. */
fun importMbtilesFile(context: Context, uri: Uri): java.io.File? = try {
    copyVerified(context, uri, context.localCopyFor(uri, "mbtiles", "mbtiles"))
} catch (e: Exception) {
    e.printStackTrace()
    null
}
