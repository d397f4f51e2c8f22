/*
 * Shows the app name and the installed version while the flag is true; both ways of closing just
 * clear the flag.
 */
package com.example.mapnavigation

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

/** 앱 이름과 버전. */
@Composable
fun AboutDialog(
    show: MutableState<Boolean>
) {
    if (!show.value) return
    val context = LocalContext.current
    // A failed lookup and a null versionName both fall back to the "정보 없음" text, so the dialog
    // still opens.
    val version = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull() ?: "정보 없음"
    AlertDialog(
        onDismissRequest = { show.value = false },
        title = { Text(stringResource(R.string.app_name)) },
        text = { Text("버전: $version") },
        confirmButton = { TextButton(onClick = { show.value = false }) { Text("닫기") } }
    )
}
