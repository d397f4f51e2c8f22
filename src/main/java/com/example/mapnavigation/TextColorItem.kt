/*
 * Shows a text-colour picker row in a lazy list item, reading the shared colour state and writing
 * each chosen colour back.
 */
package com.example.mapnavigation

import androidx.compose.runtime.MutableState

/**
 * 텍스트 색상 피커 아이템
 */
class TextColorItem(
    private val textColor: MutableState<Int>
) {
    @androidx.compose.runtime.Composable
    fun androidx.compose.foundation.lazy.LazyItemScope.Content() {
        val color = textColor.value
        ColorPickerRow("텍스트 색상", color) { newColor ->
            textColor.value = newColor
        }
    }
}
