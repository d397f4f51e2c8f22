/*
 * Runs NtripClient between a shadowed Bluetooth receiver socket and TestCaster, a loopback NTRIP
 * caster. NMEA fed into the receiver's input must reach the caster as the GGA sentence only, after
 * login. RTCM sent by the caster must come out on the receiver's output stream. The client works
 * on its own threads, so callback events go into a thread-safe list that waitFor polls. A second
 * connect with a wrong password checks that the refusal is reported, and the test ends by checking
 * that no thread whose name starts with ntrip- is left.
 */
package com.example.mapnavigation

import android.bluetooth.BluetoothManager
import com.example.ntripclient.ConnectionCallbacks
import com.example.ntripclient.NtripClient
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * The RFCOMM serial-port service UUID under which the test opens the receiver socket.
 */
val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
/**
 * The caster must receive this sentence unchanged as the first line after login.
 */
const val GGA = "\$GNGGA,023045.00,3733.1234567,N,12658.7654321,E,4,12,0.8,45.123,M,23.4,M,1.0,0000*6B"
// One RTCM3 message 1005 with its CRC-24Q.
val RTCM = byteArrayOf(0xD3.toByte(), 0, 0x13, 0x3E, 0xD0.toByte()) + ByteArray(17) +
    byteArrayOf(0xF2.toByte(), 0x4B, 0xF4.toByte())

/** A tiny NTRIP 1.0 caster: user:pw gets ICY 200 OK, then the RTCM once a GGA came up; others get 401. */
class TestCaster : AutoCloseable {
    // Port 0 takes a free port. The backlog is 5, and the socket binds to loopback only.
    private val server = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
    val port = server.localPort
    // The test blocks on this queue with timeouts, first for the request head and then for the
    // uplinked line.
    val received = LinkedBlockingQueue<String>()
    private val loop = thread {
        while (true) {
            // accept throws once close() has closed the server socket, and that ends the loop.
            val client = runCatching { server.accept() }.getOrNull() ?: break
            // A failure with one client is swallowed, so the loop goes on to the next connection.
            runCatching {
                client.use { c ->
                    val r = c.getInputStream().bufferedReader()
                    // Reads header lines up to the blank line that ends the request.
                    val head = generateSequence { r.readLine() }.takeWhile { it.isNotEmpty() }.toList()
                    received.put(head.joinToString("\n"))
                    // Without the expected Basic credential, the caster answers 401 and the
                    // connection closes at the end of use.
                    if ("Authorization: Basic dXNlcjpwdw==" !in head) {
                        c.getOutputStream().write("HTTP/1.0 401 Unauthorized\r\n\r\n".toByteArray())
                        return@use
                    }
                    c.getOutputStream().write("ICY 200 OK\r\n".toByteArray())
                    // The first line after the ICY reply is what the client sends upstream.
                    received.put(r.readLine())
                    c.getOutputStream().write(RTCM)
                    // Blocks until the client closes, so the connection stays open while RTCM is
                    // read.
                    r.readLine() // until the client hangs up
                }
            }
        }
    }

    // Closing the server first makes accept throw, and join then waits for the loop thread to end.
    override fun close() {
        server.close()
        loop.join()
    }
}

@RunWith(RobolectricTestRunner::class)
class NtripClientTest {
    private val events = CopyOnWriteArrayList<String>()
    private val callbacks = object : ConnectionCallbacks {
        override fun onBluetoothConnected(deviceName: String) { events += "bt on $deviceName" }
        override fun onBluetoothDisconnected(reason: String) { events += "bt off $reason" }
        override fun onNtripConnected() { events += "ntrip on" }
        override fun onNtripDisconnected(reason: String) { events += "ntrip off $reason" }
        override fun onGgaReceived(sentence: String) { events += sentence }
        override fun onRtcmReceived(data: ByteArray) { events += "rtcm ${data.size}" }
    }

    /**
     * Polls every 20 ms for up to 5 s. On timeout it fails with the event list.
     */
    private fun waitFor(event: String) {
        val end = System.currentTimeMillis() + 5000
        while (event !in events) {
            assertTrue("no '$event' in $events", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    @Test
    fun relaysGgaUpAndRtcmDownThenReportsRefusedLogin() {
        val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        val client = NtripClient(adapter)
        TestCaster().use { caster ->
            val receiver = shadowOf(device.createRfcommSocketToServiceRecord(SPP))
            // The RMC line comes before GGA. The filter on "$" events below shows that only GGA is
            // reported and forwarded.
            receiver.inputStreamFeeder.write("\$GNRMC,023045.00,A\r\n$GGA\r\n".toByteArray())
            client.connect(device, "127.0.0.1", caster.port, "MOUNT", "user", "pw", callbacks)
            val head = caster.received.poll(5, SECONDS)
            // The caster joins header lines with \n, so the request line and User-Agent appear on
            // separate lines.
            assertTrue(head, head.startsWith("GET /MOUNT HTTP/1.0\nUser-Agent: NTRIP "))
            assertEquals(GGA, caster.received.poll(5, SECONDS))
            waitFor("rtcm ${RTCM.size}")
            val down = ByteArray(RTCM.size)
            // The bytes the client wrote to the receiver must be exactly the RTCM message.
            receiver.outputStreamSink.read(down)
            assertArrayEquals(RTCM, down)
            assertEquals(listOf(GGA), events.filter { it.startsWith("$") })
            client.disconnect()
            // disconnect reports both links as closed, each with its reason.
            assertTrue(events.containsAll(listOf("bt on 00:11:22:33:44:55", "ntrip on", "ntrip off 연결 해제", "bt off 연결 해제")))

            // The previous shadow socket is closed, and reset lets the next connect get a new one.
            ShadowBluetoothDevice.reset() // a fresh receiver socket
            client.connect(device, "127.0.0.1", caster.port, "MOUNT", "user", "wrong", callbacks)
            // The refusal reason carries the caster's status line.
            waitFor("ntrip off 접속 거부 (HTTP/1.0 401 Unauthorized)")
            client.disconnect()
        }
        // Runs after use has closed the caster. Every client thread must have ended by then.
        assertTrue(Thread.getAllStackTraces().keys.none { it.name.startsWith("ntrip-") })
    }
}
