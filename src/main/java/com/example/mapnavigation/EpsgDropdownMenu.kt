package com.example.mapnavigation

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable

/**
 * 좌표계 드롭다운 메뉴 내용
 */
class EpsgDropdownMenu(
    private val epsg: MutableState<String>,
    private val epsgExpanded:  MutableState<Boolean>,
    private val epsgOptions: List<String>
) {
    /**
     * Must be called within ExposedDropdownMenuBox, whose scope this extension requires as
     * receiver.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun ExposedDropdownMenuBoxScope.Content() {

    }
}
