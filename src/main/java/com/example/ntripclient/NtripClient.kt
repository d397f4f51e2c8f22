package com.example.ntripclient

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice

/**
 * 블루투스 GNSS 수신기(SPP)와 NTRIP 캐스터를 잇는 클라이언트.
 */
class NtripClient(private val bluetoothAdapter: BluetoothAdapter) {

    fun connect(
        device: BluetoothDevice,
        server: String,
        port: Int,
        mountpoint: String,
        user: String,
        password: String,
        callbacks: ConnectionCallbacks
    ) {
        TODO()
    }

    fun disconnect() {
    }
}
