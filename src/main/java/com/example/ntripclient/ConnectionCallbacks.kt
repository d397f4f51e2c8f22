/*
 * Each link has its own connected and disconnected event, while the data events carry one GGA line
 * or one RTCM block.
 */
package com.example.ntripclient

/**
 * NtripClient가 연결 상태와 받은 데이터를 알리는 콜백. 백그라운드 스레드에서 불린다.
 */
interface ConnectionCallbacks {
    fun onBluetoothConnected(deviceName: String)
    fun onBluetoothDisconnected(reason: String)
    fun onNtripConnected()
    fun onNtripDisconnected(reason: String)
    fun onGgaReceived(sentence: String)
    fun onRtcmReceived(data: ByteArray)
}
