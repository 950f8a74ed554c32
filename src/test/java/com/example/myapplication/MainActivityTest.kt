/*
 * Drives MainActivity under Robolectric against a FridgeController from stubs. The controller
 * bonds a device and, every 5 s of the main looper's clock, applies received commands and writes a
 * frame of fridge setpoint, freezer setpoint, fridge temperature and freezer temperature. Tests
 * launch the screen, tap views, move the looper clock with idle and wait in real time with waitFor
 * for the app's reading thread. They then check texts, colors, drawables, saved preferences and
 * the commands the fridge recorded.
 */
package com.example.myapplication

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stubs.FridgeController
import java.io.IOException
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val fridge = FridgeController()
    /**
     * The app keeps the chosen device under addr and name in this file, as the tests that pre-fill
     * it and read it back rely on.
     */
    private val prefs = app.getSharedPreferences("bt_prefs", Context.MODE_PRIVATE)
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    /**
     * Adapter state and permission are set before setup so the activity sees them from creation;
     * the launcher-intent check confirms the package starts MainActivity.
     */
    private fun launch(bluetoothOn: Boolean = true, permitted: Boolean = true) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn)
        if (permitted) shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        activity = controller.get()
    }

    private fun launchWithTheFridgeSaved() {
        fridge.bond()
        prefs.edit().putString("addr", fridge.address).putString("name", fridge.name).apply()
        launch()
    }

    /** Launches with the fridge bonded and saved, taps connect and waits for the link. */
    private fun connect() {
        launchWithTheFridgeSaved()
        tap(R.id.btnConnect)
        waitFor { text(R.id.txtStatusDetail) == "Підключено" }
    }

    /**
     * Moves the main looper's clock forward and runs what falls due, including the fridge's 5 s
     * ticks that bond posted; the times in the tests below count from launch.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    // Lets the app's own threads run, in real time, while the looper's clock stands.
    private fun waitFor(condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    private fun tap(id: Int) = activity.findViewById<View>(id).performClick()
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun color(id: Int) = activity.findViewById<TextView>(id).currentTextColor
    private fun background(id: Int) = shadowOf(activity.findViewById<ImageButton>(id).background).createdFromResId
    /**
     * distinct().single() throws unless all four setpoint buttons share one enabled state, so this
     * also checks that they switch together.
     */
    private fun buttonsEnabled() = listOf(R.id.btnFridgePlus, R.id.btnFridgeMinus, R.id.btnFreezerPlus, R.id.btnFreezerMinus)
        .map { activity.findViewById<Button>(it).isEnabled }.distinct().single()
    private fun picker() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    private fun assertDisconnectedScreen(status: String) {
        assertEquals(status, text(R.id.txtStatus))
        assertEquals("Температура: -- °C", text(R.id.txtTempFridge))
        assertEquals("Температура: -- °C", text(R.id.txtTempFreezer))
        assertEquals("--", text(R.id.txtFridgeSet))
        assertEquals("--", text(R.id.txtFreezerSet))
        assertFalse(buttonsEnabled())
        assertEquals(R.drawable.btn_circle_green_dim, background(R.id.btnConnect))
    }

    // ---- One test a job ----

    @Test
    fun launchShowsTheDisconnectedScreen() {
        launch()
        assertDisconnectedScreen("Холодильник: —")
        assertEquals(Color.parseColor("#9174da"),
            activity.findViewById<ImageButton>(R.id.btnSelectBluetooth).backgroundTintList!!.defaultColor)
        val root = activity.findViewById<View>(R.id.rootLayout)
        // Base padding is 16 on every side: adding the top inset 24 and bottom inset 48 gives 40
        // and 64, and dispatching twice shows the insets replace the earlier ones, since adding
        // them again would give 64 and 112.
        val bars = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build()
        repeat(2) { ViewCompat.dispatchApplyWindowInsets(root, bars) }
        assertEquals(listOf(16, 40, 16, 64), listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom))
    }

    @Test
    fun pickingTheFridgeListsBondedDevicesAndConnects() {
        fridge.bond()
        launch()
        tap(R.id.btnSelectBluetooth)
        // The picker lists the bonded fridge by name; choosing it sets the detail text at once,
        // and the connected text follows later from the connecting thread.
        assertEquals(listOf(fridge.name), shadowOf(picker()).items.map { it.toString() })
        shadowOf(picker()).clickOnItem(0)
        assertEquals("Обрано пристрій", text(R.id.txtStatusDetail))
        waitFor { text(R.id.txtStatusDetail) == "Підключено" }
    }

    @Test
    fun connectButtonConnectsToTheSavedFridgeAndDisconnects() {
        connect()
        assertNull(picker())
        tap(R.id.btnConnect)
        assertDisconnectedScreen("Холодильник: ${fridge.name}")
        assertEquals("", text(R.id.txtStatusDetail))
    }

    @Test
    fun connectingSavesTheFridgeAndBlinksUntilTheFirstFrame() {
        fridge.bond()
        launch()
        tap(R.id.btnConnect) // no saved device: the picker
        shadowOf(picker()).clickOnItem(0)
        waitFor { text(R.id.txtStatusDetail) == "Підключено" }
        assertEquals(app.getColor(R.color.set_conn), color(R.id.txtStatusDetail))
        assertEquals(R.drawable.btn_circle_bright, background(R.id.btnConnect))
        assertEquals(fridge.address, prefs.getString("addr", null))
        assertEquals(fridge.name, prefs.getString("name", null))
        assertEquals("--", text(R.id.txtFridgeSet))
        // Half a second later the setpoint and temperature fields turn blank, the blinking that
        // runs until a frame arrives, and the buttons stay disabled because no frame has come yet.
        idle(500)
        assertEquals("  ", text(R.id.txtFridgeSet))
        assertEquals("Температура:    °C", text(R.id.txtTempFreezer))
        assertFalse(buttonsEnabled())
        // Destroying the activity must close the socket and leave its private handler with nothing
        // queued, so no loop outlives the screen.
        controller.destroy() // the link and the loops end with the screen
        assertFalse(fridge.device.createRfcommSocketToServiceRecord(UUID.randomUUID()).isConnected)
        assertFalse(ReflectionHelpers.getField<Handler>(activity, "handler").hasMessagesOrCallbacks())
    }

    @Test
    fun framesShowSetpointsAndTemperatures() {
        connect()
        // The two writes join into 4;-19;3;-20, so by 4.6 s the freezer shows -19 and -20; the
        // fridge's 5 s tick steps 7 toward 5 and -15 toward -18 and sends 5;-18;6;-16, shown by 9
        // s.
        idle(1000)
        fridge.send("4;-1") // one frame in two reads, cut inside a number
        fridge.send("9;3;-20")
        idle(3600)
        assertEquals("-19", text(R.id.txtFreezerSet))
        assertEquals("Температура: -20 °C", text(R.id.txtTempFreezer))
        idle(4400)
        assertEquals("+5", text(R.id.txtFridgeSet))
        assertEquals("-18", text(R.id.txtFreezerSet))
        assertEquals("Температура: +6 °C", text(R.id.txtTempFridge))
        assertEquals("Температура: -16 °C", text(R.id.txtTempFreezer))
        assertTrue(buttonsEnabled())
    }

    @Test
    fun fridgeSetpointIsSentTwoSecondsAfterTheLastPress() {
        connect()
        // By 9 s the 5 s frame has enabled the buttons at +5; two presses give +7, and the fridge
        // takes +C7 at its 15 s tick, inside the final 15.5 s.
        idle(9000)
        tap(R.id.btnFridgePlus)
        tap(R.id.btnFridgePlus)
        assertEquals("+7", text(R.id.txtFridgeSet))
        assertEquals(app.getColor(R.color.set_editing), color(R.id.txtFridgeSet))
        idle(2500)
        assertEquals(app.getColor(R.color.set_normal), color(R.id.txtFridgeSet))
        idle(4000)
        assertEquals(listOf("+C7"), fridge.received)
        assertEquals(7, fridge.fridgeSet)
    }

    @Test
    fun freezerPlusLowersAndMinusRaisesItsSetpoint() {
        connect()
        idle(9000)
        // Plus moves the freezer colder, from -18 to -19, and two minuses give -17; the command
        // carries the magnitude 17 and the fridge negates it, so freezerSet ends at -17.
        tap(R.id.btnFreezerPlus)
        assertEquals("-19", text(R.id.txtFreezerSet))
        tap(R.id.btnFreezerMinus)
        tap(R.id.btnFreezerMinus)
        assertEquals("-17", text(R.id.txtFreezerSet))
        idle(6500)
        assertEquals(listOf("+F17"), fridge.received)
        assertEquals(-17, fridge.freezerSet)
    }

    // ---- The rules, branches and errors the jobs rest on ----

    @Test
    fun bluetoothOffShowsAToast() {
        fridge.bond()
        launch(bluetoothOn = false)
        tap(R.id.btnSelectBluetooth)
        assertEquals("Увімкніть Bluetooth на телефоні", ShadowToast.getTextOfLatestToast())
        assertNull(picker())
    }

    @Test
    fun withoutPermissionTheRequestComesFirstAndAGrantOpensThePicker() {
        fridge.bond()
        launch(permitted = false)
        tap(R.id.btnSelectBluetooth)
        assertNull(picker())
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf(fridge.name), shadowOf(picker()).items.map { it.toString() })
    }

    @Test
    fun aSavedFridgeNoLongerBondedIsForgotten() {
        prefs.edit().putString("addr", "AA:BB:CC:DD:EE:FF").putString("name", "Старий").apply()
        fridge.bond()
        launch()
        assertEquals("Холодильник: Старий", text(R.id.txtStatus))
        // The saved address is not among the bonded devices, so the tap clears both keys and falls
        // back to the picker of bonded devices.
        tap(R.id.btnConnect)
        assertTrue(prefs.all.isEmpty())
        assertEquals(listOf(fridge.name), shadowOf(picker()).items.map { it.toString() })
    }

    @Test
    fun aFailedConnectIsShown() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // The fridge is out of reach: its socket refuses to connect.
        val socket = fridge.device.createRfcommSocketToServiceRecord(UUID.randomUUID())
        // The app later asks for a socket and is given this same one, so the exception set here is
        // what makes its connect attempt fail.
        shadowOf(socket).setConnectException(IOException("out of reach"))
        socket.close()
        fridge.bond()
        launch()
        tap(R.id.btnSelectBluetooth)
        shadowOf(picker()).clickOnItem(0)
        waitFor { text(R.id.txtStatusDetail) == "Помилка підключення" }
        assertEquals("--", text(R.id.txtFridgeSet))
        assertNull(prefs.getString("addr", null))
    }

    @Test
    fun aFrameOfFewerThanFourNumbersIsDropped() {
        connect()
        idle(1000)
        // Two numbers are not a frame: at 4.9 s the screen still blinks with its buttons off, and
        // only the fridge's 5 s frame, read by 9 s, shows +5.
        fridge.send("3;-20\r\n")
        idle(3900)
        assertFalse(buttonsEnabled())
        assertTrue(text(R.id.txtFridgeSet).isBlank() || text(R.id.txtFridgeSet) == "--")
        idle(4100)
        assertEquals("+5", text(R.id.txtFridgeSet))
    }

    @Test
    fun setpointsStayWithinTheirLimitsAndChangeOnlyWhileConnected() {
        // The fridge starts at 9 and -25; before connecting, a press changes nothing, and after
        // the first frame plus holds at +9 and -25 while each press still sends its command, as
        // received shows.
        fridge.fridgeSet = 9
        fridge.freezerSet = -25
        launchWithTheFridgeSaved()
        tap(R.id.btnFridgePlus)
        assertEquals("--", text(R.id.txtFridgeSet))
        tap(R.id.btnConnect)
        waitFor { text(R.id.txtStatusDetail) == "Підключено" }
        idle(9000)
        tap(R.id.btnFridgePlus)
        tap(R.id.btnFreezerPlus)
        assertEquals("+9", text(R.id.txtFridgeSet))
        assertEquals("-25", text(R.id.txtFreezerSet))
        idle(6500)
        assertEquals(listOf("+C9", "+F25"), fridge.received)
    }

    @Test
    fun theFirstFrameAfterASendIsSkippedAndTheSecondAdopted() {
        connect()
        idle(9000)
        tap(R.id.btnFridgePlus) // +6, sent at 11 s
        idle(5000) // the frame of 10 s still carries 5
        assertEquals("+6", text(R.id.txtFridgeSet))
        idle(5000) // the frame of 15 s, after the fridge took +C6
        fridge.fridgeSet = 3 // set on the fridge's own panel
        idle(5000)
        // The 20 s frame carries 3 and is shown, so after the skipped frame the app adopts the
        // fridge's own values again.
        assertEquals("+3", text(R.id.txtFridgeSet))
    }

    @Test
    fun theEndOfTheLinkReturnsToTheDisconnectedScreen() {
        connect()
        idle(9000)
        // hangUp closes the feeder, so the app's reader sees the end of the stream; waiting until
        // the fridge setpoint loses its plus sign catches the return to placeholders.
        fridge.hangUp()
        waitFor { !text(R.id.txtFridgeSet).startsWith("+") }
        assertDisconnectedScreen("Холодильник: ${fridge.name}")
    }
}
