/*
 * Converts between DXF ACI numbers 1–9 and ARGB in both directions through one table.
 */
package com.example.mapnavigation

/** DXF 색 번호(ACI)의 표준 앞 색들 — 1 빨강 … 7 흰색, 8·9 회색. */
private val aciColors = mapOf(
    1 to 0xFFFF0000.toInt(),
    2 to 0xFFFFFF00.toInt(),
    3 to 0xFF00FF00.toInt(),
    4 to 0xFF00FFFF.toInt(),
    5 to 0xFF0000FF.toInt(),
    6 to 0xFFFF00FF.toInt(),
    7 to 0xFFFFFFFF.toInt(),
    8 to 0xFF808080.toInt(),
    9 to 0xFFC0C0C0.toInt()
)

/** ACI 번호를 ARGB로. 표에 없는 번호(0 BYBLOCK, 256 BYLAYER 등)는 검정. */
fun aciToArgb(aci: Int): Int = aciColors[aci] ?: 0xFF000000.toInt()

/** ARGB에 가장 가까운 표의 ACI 번호. */
fun argbToAci(argb: Int): Int = aciColors.minByOrNull { (_, c) ->
    val dr = (c shr 16 and 0xFF) - (argb shr 16 and 0xFF)
    val dg = (c shr 8 and 0xFF) - (argb shr 8 and 0xFF)
    val db = (c and 0xFF) - (argb and 0xFF)
    // Squared RGB distance with alpha ignored; minByOrNull keeps the first entry on ties, and the
    // table is never empty, so the !! cannot fail.
    dr * dr + dg * dg + db * db
}!!.key
