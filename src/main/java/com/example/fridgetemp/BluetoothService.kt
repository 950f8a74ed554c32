package com.example.fridgetemp

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

class BluetoothService {

    private var adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    private var socket: BluetoothSocket? = null
    private var reader: BufferedReader? = null

    suspend fun connect(mac: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val device: BluetoothDevice = adapter.getRemoteDevice(mac)
            // If the device reports no UUIDs (null or empty), this throws, and connect returns
            // false.
            val uuid = device.uuids[0].uuid // wybiera pierwszy dostępny UUID
            // A socket from an earlier call is closed before it is replaced.
            socket?.close()
            socket = device.createRfcommSocketToServiceRecord(uuid)
            reader = null
            // Discovery is cancelled before connecting because an ongoing scan slows down the
            // RFCOMM connection.
            adapter.cancelDiscovery()
            socket?.connect()
            return@withContext true
        } catch (e: Exception) {
            e.printStackTrace()
            // A failed attempt leaves no socket open.
            try {
                socket?.close()
            } catch (_: IOException) {}
            return@withContext false
        }
    }

    suspend fun send(text: String) = withContext(Dispatchers.IO) {
        try {
            // The trailing newline lets the peer read messages line by line. With no socket this
            // does nothing, and write errors are ignored.
            socket?.outputStream?.write((text + "\n").toByteArray())
        } catch (_: Exception) {}
    }

    /**
     * Returns null when there is no socket, on an IOException, or at the end of the stream. One reader
     * is kept for the socket, since it reads ahead and would lose the lines it has buffered.
     */
    suspend fun readLine(): String? = withContext(Dispatchers.IO) {
        try {
            val inputStream = socket?.inputStream ?: return@withContext null
            val reader = reader
                ?: BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8), 8192).also { reader = it }
            return@withContext reader.readLine()
        } catch (_: IOException) {
            null
        }
    }
}
