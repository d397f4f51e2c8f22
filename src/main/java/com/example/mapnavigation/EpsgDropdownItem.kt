/*
 * Renders a labelled coordinate-system picker inside a lazy list item. The dropdown's open flag
 * lives in the shared epsgExpanded state, and the box body is drawn by EpsgDropdownMenu using the
 * same state holders, so a pick or dismissal made there shows up here on recomposition.
 */
package com.example.mapnavigation

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 좌표계 선택 드롭다운 아이템
 */
class EpsgDropdownItem(
    private val epsgExpanded: MutableState<Boolean>,
    private val epsg: MutableState<String>,
    private val epsgOptions: List<String>
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @androidx.compose.runtime.Composable
    fun androidx.compose.foundation.lazy.LazyItemScope.Content() {
        Text("좌표계 선택", style = MaterialTheme.typography.labelLarge)
        // Tapping the anchor flips the shared flag, so a second tap closes the menu that the first
        // tap opened.
        ExposedDropdownMenuBox(
            expanded = epsgExpanded.value,
            onExpandedChange = { epsgExpanded.value = !epsgExpanded.value }
        ) {
            // The with block is needed because Content is both a member of EpsgDropdownMenu and an
            // extension on ExposedDropdownMenuBoxScope, so the call needs both receivers in scope.
            with(EpsgDropdownMenu(epsg, epsgExpanded, epsgOptions)) {
                Content()
            }
        }
        Spacer(Modifier.height(16.dp))
    }
}
