/*
 * Each connect call builds one Session with two threads. One thread reads NMEA lines from the
 * Bluetooth socket and keeps the newest GGA. The other sends an NTRIP request to the caster,
 * resends that GGA periodically and writes every received block to the receiver's output stream.
 * The threads share the sockets, the receiver stream and the last GGA through volatile fields.
 * When the receiver stream ends or fails, the whole session ends, but a caster failure only
 * reports onNtripDisconnected and leaves the receiver running.
 */
package com.example.ntripclient

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.util.Base64
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 블루투스 GNSS 수신기(SPP)와 NTRIP 캐스터를 잇는 클라이언트.
 * 수신기의 GGA를 알리고 캐스터로 올려 보내며, 캐스터의 RTCM을 그대로 수신기로 내려 보낸다.
 */
@SuppressLint("MissingPermission")
class NtripClient(private val bluetoothAdapter: BluetoothAdapter) {
    @Volatile
    private var session: Session? = null

    fun connect(
        device: BluetoothDevice,
        server: String,
        port: Int,
        mountpoint: String,
        user: String,
        password: String,
        callbacks: ConnectionCallbacks
    ) {
        // Closing first keeps at most one session alive, and the old session reports both
        // disconnections to its own callbacks.
        disconnect()
        if (!bluetoothAdapter.isEnabled) {
            callbacks.onBluetoothDisconnected("블루투스가 꺼져 있습니다")
            return
        }
        session = Session(callbacks).apply { start(device, server, port, mountpoint, user, password) }
    }

    /** 수신기와 캐스터 연결을 모두 닫고, 두 스레드가 끝나기를 기다린 뒤 알린다. */
    fun disconnect() {
        // close joins each other thread for up to 2000 ms, so this call can block for about 4 s
        // when both threads are stuck.
        session?.close("연결 해제")
        session = null
    }

    /** 한 번의 연결: 수신기 스레드 하나, 캐스터 스레드 하나. */
    private class Session(private val callbacks: ConnectionCallbacks) {
        private val closed = AtomicBoolean(false)
        private val threads = mutableListOf<Thread>()
        @Volatile private var bt: BluetoothSocket? = null
        @Volatile private var tcp: Socket? = null
        @Volatile private var receiverOut: OutputStream? = null
        @Volatile private var lastGga: String? = null

        fun start(device: BluetoothDevice, server: String, port: Int, mountpoint: String, user: String, password: String) {
            threads += Thread({ runReceiver(device) }, "ntrip-bluetooth")
            threads += Thread({ runCaster(server, port, mountpoint, user, password) }, "ntrip-caster")
            threads.forEach { it.start() }
        }

        private fun runReceiver(device: BluetoothDevice) {
            try {
                val socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
                // The socket is published before connect so close can abort a blocking connect,
                // and the closed check after publishing covers a close that ran before bt was set
                // and therefore could not close it.
                bt = socket
                if (closed.get()) return socket.close()
                socket.connect()
                receiverOut = socket.outputStream
                callbacks.onBluetoothConnected(device.name ?: device.address)
                // NMEA 문장 중 GGA($GPGGA, $GNGGA ...)만 알린다.
                socket.inputStream.bufferedReader(Charsets.US_ASCII).forEachLine { line ->
                    if (line.startsWith("$") && line.regionMatches(3, "GGA", 0, 3)) {
                        lastGga = line
                        callbacks.onGgaReceived(line)
                    }
                }
                // forEachLine returns at end of stream, which ends the session; close skips
                // joining this thread because it is the caller.
                close("수신기 연결 끊김")
            } catch (e: Exception) {
                close("수신기 오류: ${e.message}")
            }
        }

        private fun runCaster(server: String, port: Int, mountpoint: String, user: String, password: String) {
            try {
                val socket = Socket()
                tcp = socket
                if (closed.get()) return socket.close()
                socket.connect(InetSocketAddress(server, port), 10_000)
                socket.soTimeout = 10_000
                val out = socket.getOutputStream()
                val input = socket.getInputStream()
                val auth = Base64.encodeToString("$user:$password".toByteArray(), Base64.NO_WRAP)
                out.write(
                    ("GET /$mountpoint HTTP/1.0\r\nUser-Agent: NTRIP MapNavigation/1.0\r\n" +
                        "Authorization: Basic $auth\r\n\r\n").toByteArray()
                )
                val status = readLine(input)
                // Any other status line becomes the reason, for example "HTTP/1.0 401
                // Unauthorized"; the session is not closed, so the receiver keeps reporting GGA.
                if (!status.startsWith("ICY 200 OK")) {
                    socket.close()
                    if (!closed.get()) callbacks.onNtripDisconnected("접속 거부 ($status)")
                    return
                }
                callbacks.onNtripConnected()
                // 짧은 읽기 제한으로 RTCM을 기다리는 사이에도 GGA를 주기적으로 올려 보낸다.
                socket.soTimeout = 1000
                val buf = ByteArray(4096)
                var sentAt = 0L
                while (true) {
                    val gga = lastGga
                    // With a 5000 ms interval and reads timing out after 1000 ms, a GGA sent at
                    // t=0 is next sent on the first pass at or after t=5000, by about t=6000 at
                    // worst while no data arrives; sentAt starting at 0 sends the first GGA at
                    // once.
                    if (gga != null && System.currentTimeMillis() - sentAt >= GGA_INTERVAL_MS) {
                        out.write("$gga\r\n".toByteArray())
                        sentAt = System.currentTimeMillis()
                    }
                    val n = try { input.read(buf) } catch (e: SocketTimeoutException) { continue }
                    if (n < 0) throw IOException("캐스터가 연결을 끊었습니다")
                    // The block is copied because buf is reused by the next read; the receiver and
                    // the callback get the same copy.
                    val block = buf.copyOf(n)
                    // Until the Bluetooth socket connects, blocks are still reported but not
                    // passed to the receiver; a write failure here lands in the caster's catch and
                    // is reported as an NTRIP error.
                    receiverOut?.write(block)
                    callbacks.onRtcmReceived(block)
                }
            } catch (e: Exception) {
                if (!closed.get()) callbacks.onNtripDisconnected("오류: ${e.message}")
            }
        }

        fun close(reason: String) {
            if (!closed.compareAndSet(false, true)) return
            runCatching { tcp?.close() }
            runCatching { bt?.close() }
            // 소켓을 닫아도 깨지 않는 읽기(스레드 인터럽트로 깨는 스트림)도 끝낸다.
            threads.filter { it !== Thread.currentThread() }.forEach { it.interrupt(); it.join(2000) }
            // Both sides are reported with the same reason, so a caster that already reported its
            // own failure gets a second onNtripDisconnected here.
            callbacks.onNtripDisconnected(reason)
            callbacks.onBluetoothDisconnected(reason)
        }

        /** 응답의 첫 줄(상태 줄)을 바이트 단위로 읽는다. 뒤따르는 RTCM은 건드리지 않는다. */
        private fun readLine(input: InputStream): String {
            val sb = StringBuilder()
            while (true) {
                val c = input.read()
                // End of stream or LF ends the line and CR is dropped, so "ICY 200 OK\r\n" yields
                // "ICY 200 OK", and an empty stream yields "".
                if (c < 0 || c == '\n'.code) return sb.toString()
                if (c != '\r'.code) sb.append(c.toChar())
            }
        }
    }

    private companion object {
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        const val GGA_INTERVAL_MS = 5000L
    }
}
