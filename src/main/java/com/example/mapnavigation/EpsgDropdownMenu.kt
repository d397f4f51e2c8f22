/*
 * Draws the body of the coordinate-system dropdown: a read-only text field that shows the current
 * selection and anchors the menu, and a menu with one entry per option. EpsgDropdownItem toggles
 * the shared open flag. Here, picking an option writes it into epsg and closes the menu, while
 * dismissing only closes it.
 */
package com.example.mapnavigation

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * 좌표계 드롭다운 메뉴 내용
 */
class EpsgDropdownMenu(
    private val epsg: MutableState<String>,
    private val epsgExpanded:  MutableState<Boolean>,
    private val epsgOptions: List<String>
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun ExposedDropdownMenuBoxScope.Content() {
        // The empty onValueChange and readOnly mean the shown value changes only through a menu
        // pick. The non-editable anchor type lets a tap open the menu instead of a keyboard.
        OutlinedTextField(
            value = epsg.value,
            onValueChange = {},
            readOnly = true,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = epsgExpanded.value) },
            modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth()
        )
        ExposedDropdownMenu(expanded = epsgExpanded.value, onDismissRequest = { epsgExpanded.value = false }) {
            // Entries keep the list order, and an empty list gives an open but empty menu.
            epsgOptions.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option) },
                    onClick = {
                        epsg.value = option
                        epsgExpanded.value = false
                    }
                )
            }
        }
    }
}
