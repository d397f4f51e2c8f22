package com.example.mapnavigation

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.ntripclient.ConnectionCallbacks
import com.example.ntripclient.NtripClient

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
}
