/*
 * Accepts any angle; normalizing it and then shifting by 22.5° centres each 45° sector on its
 * name.
 */
package com.example.mapnavigation

private val directions = listOf("북", "북동", "동", "남동", "남", "남서", "서", "북서")

/** 0..360도 방위를 8방위 이름으로 바꾼다. 예: 44 → 북동, 350 → 북. */
fun degreesToCardinalDirection(bearing: Float): String =
    directions[(((bearing % 360f + 360f) % 360f + 22.5f) / 45f).toInt() % 8]
