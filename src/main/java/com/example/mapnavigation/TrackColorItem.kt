/*
 * Shows a track-colour picker row in a lazy list item, reading the shared colour state and writing
 * each chosen colour back.
 */
package com.example.mapnavigation

import androidx.compose.runtime.MutableState

class TrackColorItem (
    private val trackColor: MutableState<Int>
) {
    @androidx.compose.runtime.Composable
    fun androidx.compose.foundation.lazy.LazyItemScope.Content() {
        val color = trackColor.value
        ColorPickerRow("트랙 색상", color) { newColor ->
            trackColor.value = newColor
        }
    }
}
