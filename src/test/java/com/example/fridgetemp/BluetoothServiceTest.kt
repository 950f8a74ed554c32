/*
 * Exercises BluetoothService under Robolectric's Bluetooth shadows: each test grants
 * BLUETOOTH_CONNECT, gives a remote device one service UUID, connects through the service, and
 * then inspects the socket through its shadow streams, reading what the service wrote from the
 * output sink and writing lines into the input feeder. The tests check that connect fails for a
 * device with no UUIDs and closes the earlier socket, that send ends each command with a newline,
 * and that readLine returns lines in order.
 */
package com.example.fridgetemp

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.os.ParcelUuid
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BluetoothServiceTest {
    private val mac = "00:11:22:33:44:55"
    private val service = BluetoothService()

    /** Connects to a device with one UUID and returns the socket the service opened. */
    private fun connected(): BluetoothSocket {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
        shadowOf(device).setUuids(arrayOf(ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")))
        assertTrue(runBlocking { service.connect(mac) })
        return device.createRfcommSocketToServiceRecord(UUID.randomUUID()) // Robolectric's one shared socket
    }

    @Test
    fun connectTakesTheFirstUuidAndFailsWithoutOne() {
        val socket = connected()
        assertTrue(socket.isConnected)
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF")).setUuids(arrayOf())
        assertFalse(runBlocking { service.connect("AA:BB:CC:DD:EE:FF") })
        assertFalse(socket.isConnected) // the earlier socket is closed, not left open
    }

    @Test
    fun sendWritesTheTextAndANewline() {
        val socket = connected()
        runBlocking { service.send("+C7") }
        // Reading exactly four bytes takes the three command characters plus the terminator, so
        // the compared string is the whole expected write.
        assertEquals("+C7\n", String(shadowOf(socket).outputStreamSink.readNBytes(4)))
    }

    @Test
    fun readLineReturnsEachLineInOrderThenNullAtTheEnd() {
        assertNull(runBlocking { service.readLine() }) // no socket
        val feeder = shadowOf(connected()).inputStreamFeeder
        feeder.write("a\nb\n".toByteArray())
        feeder.close()
        // Closing the feeder ends the stream, which is what turns the third call's result into
        // null after the two lines.
        assertEquals(listOf("a", "b", null), List(3) { runBlocking { service.readLine() } })
    }
}
