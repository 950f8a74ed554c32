// Stand-in for the fridge's Bluetooth controller, a device that is not rebuilt here. It is bonded on
// Robolectric's Bluetooth adapter and talks over the RFCOMM socket that the app opens. Every 5 s of the
// main looper's clock it applies the +C<n> and +F<n> commands it has received, steps each temperature
// one degree toward its setpoint, and sends a frame of the four numbers in the app's order.
package stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.os.Handler
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers

class FridgeController(val name: String = "HC-05", val address: String = "00:11:22:33:44:55") {
    var fridgeSet = 5
    var freezerSet = -18
    var fridgeTemp = 7
    var freezerTemp = -15
    val received = mutableListOf<String>()

    val device: BluetoothDevice = ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }
    private val handler = Handler(Looper.getMainLooper())
    private val commands = StringBuilder()

    private val tick = object : Runnable {
        override fun run() {
            socket()?.takeIf { it.isConnected }?.let {
                receive(it)
                fridgeTemp += Integer.signum(fridgeSet - fridgeTemp)
                freezerTemp += Integer.signum(freezerSet - freezerTemp)
                send("$fridgeSet;$freezerSet;$fridgeTemp;$freezerTemp\r\n")
            }
            handler.postDelayed(this, FRAME_PERIOD)
        }
    }

    /** Pairs the fridge with the phone: it joins the adapter's bonded devices and starts its frames. */
    fun bond() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(device))
        handler.postDelayed(tick, FRAME_PERIOD)
    }

    /** The link ends: the app reads the end of the stream. */
    fun hangUp() {
        socket()?.let { shadowOf(it).inputStreamFeeder.close() }
    }

    // Robolectric hands every caller of createRfcommSocketToServiceRecord one shared socket; this is
    // the one the app opened, or null before it opened one.
    private fun socket(): BluetoothSocket? =
        ReflectionHelpers.getStaticField(ShadowBluetoothDevice::class.java, "bluetoothSocket")

    private fun receive(socket: BluetoothSocket) {
        val sink = shadowOf(socket).outputStreamSink
        while (sink.available() > 0) commands.append(sink.read().toChar())
        while (commands.contains('\n')) {
            val command = commands.substring(0, commands.indexOf("\n"))
            commands.delete(0, command.length + 1)
            received += command
            val n = command.drop(2).toIntOrNull() ?: continue
            when {
                command.startsWith("+C") -> fridgeSet = n
                command.startsWith("+F") -> freezerSet = -n
            }
        }
    }

    /**
     * Writes text to the app, then waits, in real time, until the app's reading thread has taken it,
     * so that the app stamps it with the looper's present time.
     */
    fun send(text: String) {
        val socket = socket() ?: return
        val out = shadowOf(socket).inputStreamFeeder
        out.write(text.toByteArray(Charsets.UTF_8))
        out.flush()
        val deadline = System.nanoTime() + 2_000_000_000L
        while (socket.inputStream.available() > 0 && System.nanoTime() < deadline) Thread.sleep(5)
        Thread.sleep(50)
    }

    companion object {
        const val FRAME_PERIOD = 5000L
    }
}
