/*
 * Renders a labelled text field in a lazy list item for editing the text size. The size is kept as
 * a string in shared state.
 */
package com.example.mapnavigation

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * 글자 크기 입력 아이템
 */
class TextSizeItem(
    private val textSize: MutableState<String>
) {
    @androidx.compose.runtime.Composable
    fun androidx.compose.foundation.lazy.LazyItemScope.Content() {
        Text("글자 크기 (m)", style = MaterialTheme.typography.labelLarge)
        OutlinedTextField(
            value = textSize.value,
            onValueChange = {
                if (it.isEmpty() || it.matches(Regex("""^\d*\.?\d*$"""))) {
                    textSize.value = it
                }
            },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
        Spacer(Modifier.height(16.dp))
    }
}
