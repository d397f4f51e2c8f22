/*
 * Shows a point-colour picker row in a lazy list item, reading the shared colour state and writing
 * each chosen colour back.
 */
package com.example.mapnavigation

import androidx.compose.runtime.MutableState

class PointColorItem (
    private val pointColor: MutableState<Int>
) {
    @androidx.compose.runtime.Composable
    fun androidx.compose.foundation.lazy.LazyItemScope.Content() {
        val color = pointColor.value
        ColorPickerRow("포인트 색상", color) { newColor ->
            pointColor.value = newColor
        }
    }
}
