/*
 * Edits the map settings in one scrolling dialog. Its controls write straight into the caller's
 * MutableState holders, so those states change before the dialog closes. Numeric settings go
 * through a separate text state per field. NTRIP fields live only in local state seeded from
 * SharedPreferences. Dismissing and the close button run the same lambda, which stores every value
 * in one editor transaction. NumberField adds Float parsing on top of SettingField, which owns the
 * text box itself.
 */
package com.example.mapnavigation

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

/**
 * 설정 — 좌표계, DXF 글자 크기와 색, 고도·지도 오프셋, 점보정, 기록 간격, NTRIP 접속 정보, 커서 모양.
 * 화면 상태는 고르는 즉시 바뀌고, 닫을 때 모든 값이 prefs에 저장된다.
 */
@Composable
fun SettingsDialog(
    show: MutableState<Boolean>,
    sharedPrefs: SharedPreferences,
    epsgCode: MutableState<String>,
    textSize: MutableState<String>,
    textColor: MutableState<Int>,
    pointColor: MutableState<Int>,
    trackColor: MutableState<Int>,
    altitudeOffset: MutableState<Float>,
    mapOffsetX: MutableState<Float>,
    mapOffsetY: MutableState<Float>,
    isCalibrationEnabled: MutableState<Boolean>,
    calOffsetX: MutableState<Float>,
    calOffsetY: MutableState<Float>,
    recordingInterval: MutableState<Float>,
    cursorShape: MutableState<CursorShape>
) {
    // Returning before any remember call drops the local states from the composition while the
    // dialog is hidden, which is why they are rebuilt from current values on the next opening.
    if (!show.value) return
    val epsgExpanded = remember { mutableStateOf(false) }
    // Codes are kept without the EPSG: prefix; the chosen string is saved as is under epsg_code,
    // and transformCoordinates adds the prefix itself when it builds a transform.
    val epsgOptions = listOf("4326", "5186", "5187", "5185", "5188", "5179", "3857", "32652")
    // 숫자 칸은 글자로 편집되고, 다시 열 때마다 현재 값에서 시작한다
    val altitudeText = remember { mutableStateOf(altitudeOffset.value.toString()) }
    val mapXText = remember { mutableStateOf(mapOffsetX.value.toString()) }
    val mapYText = remember { mutableStateOf(mapOffsetY.value.toString()) }
    val calXText = remember { mutableStateOf(calOffsetX.value.toString()) }
    val calYText = remember { mutableStateOf(calOffsetY.value.toString()) }
    val intervalText = remember { mutableStateOf(recordingInterval.value.toString()) }
    // The NTRIP values come from prefs rather than from the caller, so they are shared only
    // through storage; the elvis fallback covers getString's nullable return, and the port stays a
    // string whose default is 2101.
    val ntripServer = remember { mutableStateOf(sharedPrefs.getString("ntrip_server", "") ?: "") }
    val ntripPort = remember { mutableStateOf(sharedPrefs.getString("ntrip_port", "2101") ?: "2101") }
    val ntripUser = remember { mutableStateOf(sharedPrefs.getString("ntrip_user", "") ?: "") }
    val ntripPassword = remember { mutableStateOf(sharedPrefs.getString("ntrip_password", "") ?: "") }
    val ntripMountpoint = remember { mutableStateOf(sharedPrefs.getString("ntrip_mountpoint", "") ?: "") }

    // Every key is written on each close, changed or not, and apply updates the in-memory prefs at
    // once while writing to disk later; the cursor shape is stored as its enum constant name, so
    // renaming a CursorShape entry changes what is saved.
    val close = {
        sharedPrefs.edit()
            .putString("epsg_code", epsgCode.value)
            .putString("text_size", textSize.value)
            .putInt("text_color", textColor.value)
            .putInt("point_color", pointColor.value)
            .putInt("track_color", trackColor.value)
            .putFloat("altitude_offset", altitudeOffset.value)
            .putFloat("map_offset_x", mapOffsetX.value)
            .putFloat("map_offset_y", mapOffsetY.value)
            .putBoolean("is_calibrated", isCalibrationEnabled.value)
            .putFloat("cal_offset_x", calOffsetX.value)
            .putFloat("cal_offset_y", calOffsetY.value)
            .putFloat("recording_interval", recordingInterval.value)
            .putString("ntrip_server", ntripServer.value)
            .putString("ntrip_port", ntripPort.value)
            .putString("ntrip_user", ntripUser.value)
            .putString("ntrip_password", ntripPassword.value)
            .putString("ntrip_mountpoint", ntripMountpoint.value)
            .putString("cursor_shape", cursorShape.value.name)
            .apply()
        show.value = false
    }

    // Tapping outside or pressing back also saves, since no path closes the dialog without writing
    // prefs.
    AlertDialog(
        onDismissRequest = close,
        title = { Text("설정") },
        text = {
            LazyColumn {
                // Each item object is built with the states it edits, and with makes it the
                // receiver for its Content composable.
                item { with(EpsgDropdownItem(epsgExpanded, epsgCode, epsgOptions)) { Content() } }
                item { with(TextSizeItem(textSize)) { Content() } }
                item { with(TextColorItem(textColor)) { Content() } }
                item { with(PointColorItem(pointColor)) { Content() } }
                item { with(TrackColorItem(trackColor)) { Content() } }
                // The Float state changes only when the text parses: typing "-" leaves the offset
                // as it was, and continuing to "-3" sets it to -3.0.
                item { NumberField("고도 오프셋 (m)", altitudeText, altitudeOffset) }
                item { NumberField("지도 오프셋 X (m)", mapXText, mapOffsetX) }
                item { NumberField("지도 오프셋 Y (m)", mapYText, mapOffsetY) }
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("점보정 사용", Modifier.weight(1f))
                        Switch(checked = isCalibrationEnabled.value, onCheckedChange = { isCalibrationEnabled.value = it })
                    }
                }
                item { NumberField("보정 오프셋 X (m)", calXText, calOffsetX) }
                item { NumberField("보정 오프셋 Y (m)", calYText, calOffsetY) }
                item { NumberField("기록 간격 (초)", intervalText, recordingInterval) }
                item { SettingField("NTRIP 서버", ntripServer) }
                // The number keyboard is only an input hint; the port text is never parsed here
                // and is saved exactly as typed.
                item { SettingField("포트", ntripPort, KeyboardType.Number) }
                item { SettingField("사용자", ntripUser) }
                // The password type also masks the characters, because SettingField picks its
                // visual transformation from the keyboard type.
                item { SettingField("비밀번호", ntripPassword, KeyboardType.Password) }
                item { SettingField("마운트포인트", ntripMountpoint) }
                item { Text("커서 모양") }
                // One radio row per CursorShape entry, in declaration order; the row whose
                // constant equals the current value is shown selected.
                items(CursorShape.entries) { shape ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = cursorShape.value == shape, onClick = { cursorShape.value = shape })
                        Text(shape.name)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = close) { Text("닫기") } }
    )
}

// 숫자 칸: 글자는 그대로 두고, Float로 읽히는 값만 곧바로 상태에 넣는다
@Composable
private fun NumberField(label: String, text: MutableState<String>, value: MutableState<Float>) {
    // Text that does not parse, such as an empty box or "1e", keeps the last valid number, so
    // closing then saves that number while the box still shows the rejected text.
    SettingField(label, text, KeyboardType.Number) { it.toFloatOrNull()?.let { number -> value.value = number } }
}

@Composable
private fun SettingField(
    label: String,
    text: MutableState<String>,
    keyboardType: KeyboardType = KeyboardType.Text,
    onEdit: (String) -> Unit = {}
) {
    // The text state always takes the raw input first, and onEdit then sees the same string.
    OutlinedTextField(
        value = text.value,
        onValueChange = {
            text.value = it
            onEdit(it)
        },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (keyboardType == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth()
    )
}
