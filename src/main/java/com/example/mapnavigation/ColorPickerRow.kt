/*
 * Draws a label, a row of eight circular swatches and a bottom gap, emitting them as siblings, so
 * the caller's layout decides how they stack. It keeps no selection state: a tap only reports the
 * swatch's ARGB value to onColorSelected, and the highlight follows whatever color the caller
 * passes back in.
 */
package com.example.mapnavigation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// 고를 수 있는 색 (ARGB)
private val swatches = listOf(
    0xFFFF0000.toInt(), 0xFFFFFF00.toInt(), 0xFF00FF00.toInt(), 0xFF00FFFF.toInt(),
    0xFF0000FF.toInt(), 0xFFFF00FF.toInt(), 0xFFFFFFFF.toInt(), 0xFF000000.toInt()
)

/** 이름과 색 견본 한 줄. 고른 색은 굵은 테두리로 표시된다. */
@Composable
fun ColorPickerRow(label: String, color: Int, onColorSelected: (Int) -> Unit) {
    Text(label, style = MaterialTheme.typography.labelLarge)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        swatches.forEach { swatch ->
            val isSelected = swatch == color
            // Selection is exact ARGB equality, so a color that is not among the swatches
            // highlights none of them.
            Spacer(
                Modifier
                    .size(32.dp)
                    .background(Color(swatch), CircleShape)
                    .border(if (isSelected) 3.dp else 1.dp, if (isSelected) Color.Magenta else Color.Gray, CircleShape)
                    .semantics {
                        // %08X prints the Int's two's-complement bits as eight uppercase hex
                        // digits, e.g. -1 becomes "#FFFFFFFF", so screen readers announce each
                        // swatch by its value.
                        contentDescription = "$label " + String.format("#%08X", swatch)
                        selected = isSelected
                    }
                    .clickable { onColorSelected(swatch) }
            )
        }
    }
    Spacer(Modifier.height(16.dp))
}
