/*
 * Shows a refrigerator's set points and temperatures received over Bluetooth and lets the user
 * change the two set points. connectToDevice opens an RFCOMM socket on a worker thread, and
 * startReadThread feeds each read into handleIncomingText, which collects the integers in
 * packetNumbers. The packet watchdog on the main looper treats more than 3 s of silence as the end
 * of a frame and hands the numbers to processPacket, which reads them as fridge set, freezer set,
 * fridge temperature and freezer temperature. Button presses change setFridge or setFreezer at
 * once. The send watchdog writes the new value after 2 s without presses, and processPacket then
 * waits two frames before it takes the device's set point again. packetNumbers, pendingPiece and
 * lastReceiveTime are shared by the read thread and the main thread, so both hold the lock on
 * packetNumbers.
 */
package com.example.myapplication

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.io.InputStream
import java.util.UUID
import kotlin.math.abs

class MainActivity : AppCompatActivity() {

    /**
     * Matched in onRequestPermissionsResult to tell this screen's permission request from any
     * other.
     */
    private val REQ_BT_PERMISSION = 1001

    private lateinit var txtTempFridge: TextView
    private lateinit var txtTempFreezer: TextView
    private lateinit var txtFridgeSet: TextView
    private lateinit var txtFreezerSet: TextView
    private lateinit var txtStatus: TextView
    private lateinit var txtStatusDetail: TextView
    private lateinit var btnSelectBluetooth: ImageButton
    private lateinit var btnFridgePlus: Button
    private lateinit var btnFridgeMinus: Button
    private lateinit var btnFreezerPlus: Button
    private lateinit var btnFreezerMinus: Button
    private lateinit var btnConnect: ImageButton

    private lateinit var prefs: SharedPreferences
    /**
     * Null on a phone without Bluetooth; selectBluetoothDevice checks for that before any use.
     */
    private val btAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

    /**
     * Written on the connect thread and read on the main thread, which checks isConnected before
     * acting on it.
     */
    private var btSocket: BluetoothSocket? = null
    private var inputStream: InputStream? = null

    /**
     * Loaded from the "bt_prefs" keys "addr" and "name", written again after each successful
     * connect, and cleared when the saved device is no longer bonded.
     */
    private var lastBtAddress: String? = null
    private var lastBtName: String? = null

    private var userEditing = false
    private var lastEditTime = 0L          // час останнього зміну
    private var lastSettingsSendTime = 0L
    /**
     * Quiet time after the last press before a set point is sent. Presses at 0 s and 1.5 s are
     * sent on the first 500 ms tick at or after 3.5 s.
     */
    private val SEND_DELAY = 2000L        // 2 секунди мертва зона

    private val handler = Handler(Looper.getMainLooper())
    /**
     * A gap in reads longer than this closes the current frame.
     */
    private val PACKET_TIMEOUT = 3000L   // 3 секунди

    /**
     * Time of the latest press for each compartment, which the send watchdog compares with
     * SEND_DELAY.
     */
    private var lastEditFridgeTime = 0L
    private var lastEditFreezerTime = 0L

    /**
     * While either flag is set, processPacket does not overwrite that set point with the device's
     * value. The send watchdog clears it after sending.
     */
    private var editingFridge = false   // користувач зараз редагує холодильник
    private var editingFreezer = false  // користувач зараз редагує морозилку

    /**
     * Only tested for being above zero. A nonzero value marks a sent set point that the device has
     * not confirmed yet, and processPacket sets it back to 0.
     */
    private var fridgeSendTime = 0L
    private var freezerSendTime = 0L

    /**
     * Frames counted since the last send. The second one is taken as the device's answer.
     */
    private var fridgePacketsAfterSend = 0
    private var freezerPacketsAfterSend = 0

    /**
     * Starting values, shown only after a press. The first frame replaces them, and presses clamp
     * them to 1..9 and -25..-15.
     */
    private var setFridge: Int = 5
    private var setFreezer: Int = -18

    // Очікування першого пакету
    private var waitingFirstData = false

    /**
     * Time of the latest read, set under the lock and compared with PACKET_TIMEOUT by the packet
     * watchdog.
     */
    private var lastReceiveTime = 0L
    /**
     * Each number with its arrival time. processPacket reads only the number.
     */
    private val packetNumbers = mutableListOf<Pair<Int, Long>>()
    // The last piece of the latest read, which the next read may continue.
    private var pendingPiece = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws under the system bars, so the inset listener below adds the bar heights to
        // the root padding.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_main)

        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = true

        val root = findViewById<View>(R.id.rootLayout)
        // The layout's own padding is captured once, so repeated inset callbacks do not add up. A
        // padding of 16 with a 24 bar gives 40 every time, never 64.
        val left = root.paddingLeft
        val top = root.paddingTop
        val right = root.paddingRight
        val bottom = root.paddingBottom

        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(left, top + systemBars.top, right, bottom + systemBars.bottom)
            insets
        }

        prefs = getSharedPreferences("bt_prefs", Context.MODE_PRIVATE)

        lastBtAddress = prefs.getString("addr", null)
        lastBtName = prefs.getString("name", null)

        txtTempFridge = findViewById(R.id.txtTempFridge)
        txtTempFreezer = findViewById(R.id.txtTempFreezer)
        txtFridgeSet = findViewById(R.id.txtFridgeSet)
        txtFreezerSet = findViewById(R.id.txtFreezerSet)
        txtStatus = findViewById(R.id.txtStatus)
        txtStatusDetail = findViewById(R.id.txtStatusDetail)
        btnConnect = findViewById(R.id.btnConnect)
        btnSelectBluetooth = findViewById(R.id.btnSelectBluetooth)
        btnFridgePlus = findViewById(R.id.btnFridgePlus)
        btnFridgeMinus = findViewById(R.id.btnFridgeMinus)
        btnFreezerPlus = findViewById(R.id.btnFreezerPlus)
        btnFreezerMinus = findViewById(R.id.btnFreezerMinus)

        btnSelectBluetooth.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#9174da"))

        // The screen starts as disconnected, with the set point buttons off until a link delivers
        // its first frame.
        setDisconnectedUI()

        btnConnect.setOnClickListener { toggleConnection() }
        btnSelectBluetooth.setOnClickListener { selectBluetoothDevice() }

        btnFridgePlus.setOnClickListener { changeFridge(+1) }
        btnFridgeMinus.setOnClickListener { changeFridge(-1) }

        // The freezer plus button lowers the number, so -18 becomes -19, and the minus button
        // raises it.
        btnFreezerPlus.setOnClickListener { changeFreezer(-1) }
        btnFreezerMinus.setOnClickListener { changeFreezer(+1) }
        // Both watchdogs repost themselves every 500 ms on the main looper until onDestroy removes
        // all callbacks.
        startPacketWatchdog()

        startSendSettingsWatchdog()
    }

    override fun onDestroy() {
        // The loops and the link belong to this screen, so they end with it.
        handler.removeCallbacksAndMessages(null)
        // Closing the socket makes a read that is blocked in the read thread fail, which ends that
        // thread.
        try {
            btSocket?.close()
        } catch (_: Exception) {
        }
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only one permission is requested, so only the first result is checked. When it is
        // granted, the device picker opens again.
        if (requestCode == REQ_BT_PERMISSION && grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            // дозвіл надано
            selectBluetoothDevice()
        }
    }

    /**
     * Puts the display in its disconnected state and drops any half-received frame, so numbers
     * from an old link cannot join the next link's frame. The editing flags and send times are
     * left as they are.
     */
    private fun setDisconnectedUI() {
        stopWaitingAnimation()
        waitingFirstData = false

        // Статус залишаємо як є: Холодильник: "пристрій" або "—"
        val deviceName = lastBtName ?: "—"
        txtStatus.text = "Холодильник: $deviceName"
        txtStatusDetail.text = ""

        // ⚫ зелена – шлях початку
        btnConnect.setBackgroundResource(R.drawable.btn_circle_green_dim)

        txtTempFridge.text = "Температура: -- °C"
        txtTempFreezer.text = "Температура: -- °C"
        txtFridgeSet.text = "--"
        txtFreezerSet.text = "--"

        userEditing = false
        lastEditTime = 0L
        lastSettingsSendTime = 0L
        // The read thread and the packet watchdog use these fields too, so they are cleared under
        // the same lock.
        synchronized(packetNumbers) {
            packetNumbers.clear()
            pendingPiece = ""
        }
        setButtonsEnabled(false)
    }

    private fun setButtonsEnabled(enable: Boolean) {
        btnFridgePlus.isEnabled = enable
        btnFridgeMinus.isEnabled = enable
        btnFreezerPlus.isEnabled = enable
        btnFreezerMinus.isEnabled = enable
    }

    private var waitingAnimationRunnable: Runnable? = null
    private var blinkState = false

    /**
     * Blinks the value fields between "--" and blanks every 500 ms while the first frame is
     * awaited. The runnable checks waitingFirstData on every run, so a post that is already queued
     * stops by itself once the flag is cleared.
     */
    private fun startWaitingAnimation() {
        waitingFirstData = true
        setButtonsEnabled(false)

        waitingAnimationRunnable = object : Runnable {
            override fun run() {
                if (!waitingFirstData) return

                blinkState = !blinkState

                val mark = if (blinkState) "--" else "  "

                txtFridgeSet.text = mark
                txtFreezerSet.text = mark

                txtTempFridge.text = "Температура: $mark °C"
                txtTempFreezer.text = "Температура: $mark °C"

                handler.postDelayed(this, 500)
            }
        }

        // The first blink runs at once, and each later one is posted by the runnable itself.
        handler.post(waitingAnimationRunnable!!)
    }

    /**
     * Clearing the flag covers a run that is already under way, and removeCallbacks drops the one
     * that is queued.
     */
    private fun stopWaitingAnimation() {
        waitingFirstData = false
        waitingAnimationRunnable?.let { handler.removeCallbacks(it) }
    }

    /**
     * Frames are separated only by silence. If the last read came at 1.0 s, the 4.5 s tick sees
     * 3.5 s without data and processes the frame. The check is strictly greater than 3000, so a
     * frame is processed about 3 to 3.5 s after its last byte.
     */
    private fun startPacketWatchdog() {
        val watchdogDelay = 500L // як часто перевіряємо
        handler.postDelayed(object : Runnable {
            override fun run() {
                val currentTime = System.currentTimeMillis()

                // Якщо > 3с без пакетів, обробляємо накопичені
                synchronized(packetNumbers) {
                    if ((packetNumbers.isNotEmpty() || pendingPiece.isNotEmpty()) &&
                        currentTime - lastReceiveTime > PACKET_TIMEOUT
                    ) {
                        // The silence ends the number that the last read left open.
                        pendingPiece.toIntOrNull()?.let { packetNumbers.add(Pair(it, lastReceiveTime)) }
                        pendingPiece = ""
                        // A copy is passed so that clearing the list afterwards does not change
                        // what processPacket reads.
                        processPacket(packetNumbers.toList())
                        packetNumbers.clear()
                    }
                }

                handler.postDelayed(this, watchdogDelay)
            }
        }, watchdogDelay)
    }

    /**
     * Sends each compartment's set point once its presses have stopped for SEND_DELAY, then
     * returns the value's color to normal.
     */
    private fun startSendSettingsWatchdog() {
        val watchdogDelay = 500L
        handler.postDelayed(object : Runnable {
            override fun run() {
                val now = System.currentTimeMillis()

                // Холодильник
                if (editingFridge && now - lastEditFridgeTime >= SEND_DELAY) {
                    sendFridge()
                    editingFridge = false
                    txtFridgeSet.setTextColor(getColor(R.color.set_normal))
                }

                // Морозилка
                if (editingFreezer && now - lastEditFreezerTime >= SEND_DELAY) {
                    sendFreezer()
                    editingFreezer = false
                    txtFreezerSet.setTextColor(getColor(R.color.set_normal))
                }

                handler.postDelayed(this, watchdogDelay)
            }
        }, watchdogDelay)
    }

    /**
     * Resets the frame counter and stamps the send time even when no socket is open or the write
     * throws, because the catch ignores both. setFridge 5 is sent as "+C5\n".
     */
    private fun sendFridge() {
        try {
            fridgePacketsAfterSend = 0
            fridgeSendTime = System.currentTimeMillis()
            val msg = "+C$setFridge\n"
            btSocket?.outputStream?.write(msg.toByteArray(Charsets.UTF_8))
        } catch (_: Exception) {
        }
    }

    private fun sendFreezer() {
        try {
            freezerPacketsAfterSend = 0
            freezerSendTime = System.currentTimeMillis()
            // The freezer value is sent without its sign, so -18 goes out as "+F18\n".
            val msg = "+F${abs(setFreezer)}\n"
            btSocket?.outputStream?.write(msg.toByteArray(Charsets.UTF_8))
        } catch (_: Exception) {
        }
    }

    // --------- Зміна установок ---------

    private fun changeFridge(delta: Int) {
        // Presses do nothing without a connected socket. The buttons also stay disabled until the
        // first frame arrives.
        if (btSocket == null || !btSocket!!.isConnected) return

        editingFridge = true
        // The value is clamped to 1..9, so a plus press at 9 keeps 9.
        setFridge = (setFridge + delta).coerceIn(1, 9)
        txtFridgeSet.text = formatSigned(setFridge)
        txtFridgeSet.setTextColor(getColor(R.color.set_editing))
        lastEditFridgeTime = System.currentTimeMillis()
    }

    private fun changeFreezer(delta: Int) {
        if (btSocket == null || !btSocket!!.isConnected) return
        editingFreezer = true
        // The value is clamped to -25..-15, so a plus press at -25 keeps -25.
        setFreezer = (setFreezer + delta).coerceIn(-25, -15)
        txtFreezerSet.text = formatSigned(setFreezer)
        txtFreezerSet.setTextColor(getColor(R.color.set_editing))
        lastEditFreezerTime = System.currentTimeMillis()
    }

    /**
     * If the socket is connected, it is closed. Otherwise the code connects to the saved device,
     * or opens the picker when no address is saved or the saved address is no longer among the
     * bonded devices.
     */
    @SuppressLint("MissingPermission")
    private fun toggleConnection() {
        if (btSocket != null && btSocket!!.isConnected) {
            try {
                btSocket?.close()
            } catch (_: Exception) {
            }
            setDisconnectedUI()
            return
        }

        if (lastBtAddress.isNullOrEmpty()) {
            selectBluetoothDevice()
            return
        }

        val device = btAdapter?.bondedDevices?.firstOrNull { it.address == lastBtAddress }

        if (device == null) {
            lastBtAddress = null
            lastBtName = null
            // clear() empties all of "bt_prefs", which removes both the address and the name.
            prefs.edit().clear().apply()
            selectBluetoothDevice()
            return
        }

        connectToDevice(device)
    }

    // --------- Permission helpers ---------

    private fun hasBtPermission(): Boolean {
        // From Android 12 (API 31), bonded devices need BLUETOOTH_CONNECT. Older versions are
        // gated on fine location.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    private fun requestBtPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.BLUETOOTH_CONNECT),
                REQ_BT_PERMISSION
            )
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                REQ_BT_PERMISSION
            )
        }
    }

    // --------- Bluetooth select ---------

    @SuppressLint("MissingPermission")
    private fun selectBluetoothDevice() {
        // The picker lists only bonded devices, so Bluetooth must be on and the permission granted
        // first. After a denial, a later press asks again.
        if (btAdapter == null || !btAdapter.isEnabled) {
            Toast.makeText(this, "Увімкніть Bluetooth на телефоні", Toast.LENGTH_SHORT).show()
            return
        }

        if (!hasBtPermission()) {
            requestBtPermission()
            return
        }

        // If the adapter returns no bonded set, no dialog is shown.
        val bonded = btAdapter.bondedDevices ?: return
        val devices = bonded.toList()

        // Names and devices come from the same list in the same order, so the tapped index picks
        // the matching device.
        AlertDialog.Builder(this)
            .setItems(devices.map { it.name ?: "—" }.toTypedArray()) { _, index ->
                // Розриваємо попереднє підключення, якщо є
                if (btSocket != null && btSocket!!.isConnected) {
                    try {
                        btSocket?.close()
                    } catch (_: Exception) {
                    }
                }

                val d = devices[index]

                // Оновлюємо UI одразу
                val name = d.name ?: "—"
                txtStatus.text = "Холодильник: $name"
                txtStatusDetail.text = "Обрано пристрій"
                txtStatusDetail.setTextColor(getColor(R.color.set_editing))
                txtTempFridge.text = "Температура: -- °C"
                txtTempFreezer.text = "Температура: -- °C"
                txtFridgeSet.text = "--"
                txtFreezerSet.text = "--"

                setButtonsEnabled(false)

                // Потім намагаємось підключитись
                connectToDevice(d)
            }
            .show()
    }

    @SuppressLint("MissingPermission")
    private fun connectToDevice(device: BluetoothDevice) {
        // connect() blocks, so the whole connection attempt runs off the main thread and touches
        // the views only through runOnUiThread.
        Thread {
            try {
                val uuid: UUID =
                    UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

                // Показуємо, що йде підключення
                runOnUiThread {
                    txtStatus.text = "Холодильник: ${device.name ?: "—"}"
                    txtStatusDetail.text = "Підключення…"
                    txtStatusDetail.setTextColor(getColor(R.color.set_connecting))
                }

                // The socket is stored before connect(), so the main thread can see it while
                // isConnected is still false.
                btSocket = device.createRfcommSocketToServiceRecord(uuid)
                btSocket!!.connect()
                inputStream = btSocket!!.inputStream

                // The device is saved only after connect() succeeds, so a failed attempt keeps the
                // previous choice.
                lastBtAddress = device.address
                lastBtName = device.name

                prefs.edit()
                    .putString("addr", lastBtAddress)
                    .putString("name", lastBtName)
                    .apply()

                // ПІСЛЯ успішного підключення, поки чекаємо перший пакет
                runOnUiThread {
                    // updateConnectionStatus enables the buttons, and startWaitingAnimation
                    // disables them again right after, until the first frame arrives.
                    updateConnectionStatus("", device.name, true)
                    txtStatusDetail.text = "Підключено"
                    txtStatusDetail.setTextColor(getColor(R.color.set_conn))
                    startWaitingAnimation()
                }

                // Reading starts only after inputStream is set.
                startReadThread()

            } catch (_: Exception) {
                // A socket that failed to connect is closed, so it holds nothing.
                try {
                    btSocket?.close()
                } catch (_: Exception) {
                }

                // The displayed values go back to "--", but the connect button's background is
                // left as it was.
                runOnUiThread {
                    txtStatus.text = "Холодильник: ${device.name ?: "—"}"
                    txtStatusDetail.text = "Помилка підключення"
                    txtStatusDetail.setTextColor(getColor(R.color.set_editing))

                    txtTempFridge.text = "Температура: -- °C"
                    txtTempFreezer.text = "Температура: -- °C"
                    txtFridgeSet.text = "--"
                    txtFreezerSet.text = "--"
                }
            }
        }.start()
    }

    /**
     * Reads up to 256 bytes per call on its own thread. A null stream ends the loop quietly. An
     * end-of-stream result of -1 makes the String constructor throw, which goes to the same catch
     * as a read failure.
     */
    private fun startReadThread() {
        Thread {
            val buffer = ByteArray(256)
            try {
                while (true) {
                    val bytes = inputStream?.read(buffer) ?: break
                    val packet = String(buffer, 0, bytes, Charsets.UTF_8)
                    handleIncomingText(packet)
                }
            } catch (_: Exception) {
                // Any failure, including a socket closed from the main thread, resets the screen
                // on the main thread.
                runOnUiThread { setDisconnectedUI() }
            }
        }.start()
    }

    /**
     * Runs on the read thread for each chunk. Only the time and the numbers are kept, not the
     * text.
     */
    private fun handleIncomingText(text: String) {
        val now = System.currentTimeMillis()
        // The watchdog takes the numbers on the main thread, so both hold the list's lock.
        synchronized(packetNumbers) {
            lastReceiveTime = now

            // Splits on runs of anything that is not a digit or minus, so "T:-18;5" gives "", "-18",
            // "5". Empty pieces are skipped. Pieces such as "-" or "5-3", and values beyond Int range,
            // fail toInt and are dropped. A read can stop inside a number, so the last piece waits for
            // the next read or for the silence that ends the frame.
            val numbers = Regex("[^\\d-]+").split(pendingPiece + text) // розбити на числа (цифри та мінус)
            // If one read gives "5;-1" and the next gives "8;3;", the first stores 5 and holds
            // "-1". The second splits "-18;3;" and stores -18 and 3, leaving "" held.
            pendingPiece = numbers.last()
            for (num in numbers.dropLast(1)) {
                if (num.isNotEmpty()) {
                    try {
                        packetNumbers.add(Pair(num.toInt(), now))
                    } catch (_: Exception) {
                    }
                }
            }
        }
    }

    // ---------------- UI оновлення пакета ----------------

    private fun processPacket(numbers: List<Pair<Int, Long>>) {
        // Frames with fewer than four numbers are dropped, and numbers after the fourth are
        // ignored. It runs on the main thread from the watchdog, so each runOnUiThread block here
        // runs at once.
        if (numbers.size >= 4) {

            // The first full frame ends the blinking and enables the set point buttons.
            if (waitingFirstData) {
                runOnUiThread {
                    stopWaitingAnimation()
                    setButtonsEnabled(true)
                }
            }

            try {
                // --------------------------- Холодильник ---------------------------
                if (!editingFridge) {
                    // After a send, the first frame is counted but not used. The second frame's
                    // value is adopted, and the pending state is cleared. With no send pending,
                    // every frame's value is shown.
                    val justSent = fridgeSendTime > 0L
                    if (!justSent) {
                        setFridge = numbers[0].first
                        runOnUiThread { txtFridgeSet.text = formatSigned(setFridge) }
                    } else {
                        fridgePacketsAfterSend++
                        if (fridgePacketsAfterSend >= 2) {
                            fridgeSendTime = 0L
                            setFridge = numbers[0].first
                            runOnUiThread {
                                txtFridgeSet.text = formatSigned(setFridge)
                                txtFridgeSet.setTextColor(getColor(R.color.set_normal))
                            }
                        }
                    }
                }

                // Морозилка
                if (!editingFreezer) {
                    // Follows the same two-frame rule as the fridge, using the second number of
                    // the frame.
                    val justSent = freezerSendTime > 0L
                    if (!justSent) {
                        setFreezer = numbers[1].first
                        runOnUiThread { txtFreezerSet.text = formatSigned(setFreezer) }
                    } else {
                        freezerPacketsAfterSend++
                        if (freezerPacketsAfterSend >= 2) {
                            freezerSendTime = 0L
                            setFreezer = numbers[1].first
                            runOnUiThread {
                                txtFreezerSet.text = formatSigned(setFreezer)
                                txtFreezerSet.setTextColor(getColor(R.color.set_normal))
                            }
                        }
                    }
                }

                // --------------------------- Температури ---------------------------
                runOnUiThread {
                    txtTempFridge.text =
                        "Температура: ${formatSigned(numbers[2].first)} °C"
                    txtTempFreezer.text =
                        "Температура: ${formatSigned(numbers[3].first)} °C"
                }

            } catch (_: Exception) {
            }
        }
    }

    /**
     * The name falls back to the saved name and then to "—". connected picks the connect button's
     * drawable and enables or disables the set point buttons.
     */
    private fun updateConnectionStatus(
        statusText: String = "",
        deviceName: String? = null,
        connected: Boolean = false
    ) {
        val name = deviceName ?: lastBtName ?: "—"

        txtStatus.text = "Холодильник: $name"
        txtStatusDetail.text = statusText

        if (connected) {
            // ⚡ яскраво-зелена – підключено
            btnConnect.setBackgroundResource(R.drawable.btn_circle_bright)
        } else {
            // ⚫ зелена – шлях початку
            btnConnect.setBackgroundResource(R.drawable.btn_circle_green_dim)
        }

        setButtonsEnabled(connected)
    }

    /**
     * Adds a plus only to positive values: 5 gives "+5", 0 gives "0" and -18 gives "-18".
     */
    private fun formatSigned(v: Int): String {
        return if (v > 0) "+$v" else v.toString()
    }
}
