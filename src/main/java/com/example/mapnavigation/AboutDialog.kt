package com.example.mapnavigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun AboutDialog(
    show: MutableState<Boolean>
) {
    if (!show.value) return
}
