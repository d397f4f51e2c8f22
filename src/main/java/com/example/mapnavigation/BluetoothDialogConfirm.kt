/*
 * Lists bonded Bluetooth devices as buttons; tapping one reads the NTRIP caster settings from
 * SharedPreferences and passes the device and the settings to ntripClient.connect. On Android 12
 * and later the list stays empty until BLUETOOTH_CONNECT is granted. A missing server or
 * mountpoint sends the user to the settings dialog instead of connecting.
 */
package com.example.mapnavigation

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.currentStateAsState
import com.example.ntripclient.ConnectionCallbacks
import com.example.ntripclient.NtripClient

/**
 * 블루투스 대화상자의 버튼 자리: 페어링된 기기 목록(누르면 설정의 NTRIP 캐스터와 함께 연결)과 닫기.
 */
@SuppressLint("MissingPermission")
@Composable
fun BluetoothDialogConfirm(
    activity: ComponentActivity,
    showSettingsDialog: MutableState<Boolean>,
    sharedPrefs: SharedPreferences,
    context: Context,
    ntripClient: NtripClient?,
    ntripConnectionCallbacks: ConnectionCallbacks,
    showBluetoothDialog: MutableState<Boolean>
) {
    // 권한 창에서 돌아오면(RESUMED) 다시 그려 권한과 기기 목록을 새로 읽는다.
    activity.lifecycle.currentStateAsState().value
    // Only API 31 and above has the BLUETOOTH_CONNECT runtime permission, so older versions never
    // need the request.
    val needsPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
    // Keyed on needsPermission, so the request fires when the flag becomes true, not on every
    // recomposition.
    LaunchedEffect(needsPermission) {
        if (needsPermission) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 1)
        }
    }
    // bondedDevices is queried only with permission; a missing BluetoothManager or adapter also
    // gives an empty list.
    val devices = if (needsPermission) emptyList() else
        context.getSystemService(BluetoothManager::class.java)?.adapter?.bondedDevices.orEmpty().toList()

    Column {
        if (devices.isEmpty()) Text(if (needsPermission) "블루투스 권한이 필요합니다" else "페어링된 기기가 없습니다")
        devices.forEach { device ->
            TextButton(onClick = {
                val server = sharedPrefs.getString("ntrip_server", "").orEmpty()
                val mountpoint = sharedPrefs.getString("ntrip_mountpoint", "").orEmpty()
                if (server.isBlank() || mountpoint.isBlank()) {
                    // Closing this dialog and opening settings in one step swaps the two dialogs;
                    // no connection is tried.
                    Toast.makeText(context, "NTRIP 서버와 마운트포인트를 설정에서 입력하세요", Toast.LENGTH_SHORT).show()
                    showBluetoothDialog.value = false
                    showSettingsDialog.value = true
                } else {
                    // A null ntripClient makes the tap do nothing; a missing or non-numeric port
                    // such as "abc" falls back to 2101, and this dialog stays open.
                    ntripClient?.connect(
                        device,
                        server,
                        sharedPrefs.getString("ntrip_port", "2101")?.toIntOrNull() ?: 2101,
                        mountpoint,
                        sharedPrefs.getString("ntrip_user", "").orEmpty(),
                        sharedPrefs.getString("ntrip_password", "").orEmpty(),
                        ntripConnectionCallbacks
                    )
                }
            }) { Text(device.name ?: device.address) }
        }
        TextButton(onClick = { showBluetoothDialog.value = false }) { Text("닫기") }
    }
}
