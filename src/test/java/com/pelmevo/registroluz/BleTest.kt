/*
 * Drives the Bluetooth module through its module calls against simulated boards. It covers
 * scanning, status and pings, setting a master, adding a second device, capture, alias and
 * monitoring, forgetting, pausing the account, command checks, event and voltage acknowledgement,
 * provisioning, a legacy saved address and a classic RFCOMM master. Most tests start with board(),
 * which leaves BOARD connected and captured as master; SECOND exists only where second() is
 * called. Results come from bleStatus, whose peers are keyed by id, and from the commands each
 * simulated board received.
 */
package com.pelmevo.registroluz

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import com.pelmevo.registroluz.appagon.AppagonBleService
import com.pelmevo.registroluz.appagon.AppagonDevices
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class BleTest : AppagonTestBase() {
  /**
   * Finds a peer by id in bleStatus, giving null when the device is not listed, which the forget
   * test relies on.
   */
  private fun peer(address: String = BOARD) = status().getJSONArray("peers").let { peers ->
    List(peers.length()) { peers.getJSONObject(it) }.firstOrNull { it.getString("id") == address }
  }

  /**
   * Adds SECOND as a further device, not the master, and lets two seconds pass for it to connect.
   */
  private fun second() {
    event("@device", SECOND, "APPagon Taller", JSONObject())
    call("bleAddDevice", SECOND, "APPagon Taller", "BLE")
    host.advance(2000)
  }

  /**
   * Matches only the prefix of the rejection text and passes the whole outcome as the failure
   * message.
   */
  private fun rejected(outcome: Any?, code: String) = assertTrue("$outcome", (outcome as String).startsWith("reject $code"))

  @Test
  fun scanListsKnownNamesAndCompatibleBoards() {
    call("bleActivateAccount")
    event("@device", BOARD, "APPagon Casa", JSONObject())
    event("@device", SECOND, "Sensor del garaje", JSONObject())
    assertNull(call("bleScan"))
    val status = status()
    assertTrue(status.getBoolean("scanning"))
    val devices = status.getJSONArray("devices")
    assertEquals(setOf("$BOARD APPagon Casa BLE", "$SECOND Sensor del garaje BLE"), List(devices.length()) {
      devices.getJSONObject(it).let { d -> "${d.getString("address")} ${d.getString("name")} ${d.getString("transport")}" }
    }.toSet())
    // After thirteen seconds the scan has ended by itself.
    host.advance(13_000)
    assertFalse(status().getBoolean("scanning"))
  }

  @Test
  fun statusReportsStateReadingsAndPongs() {
    board()
    event("@send", BOARD, "power", JSONObject().put("batvolts", 13.1))
    assertNull(call("blePing"))
    val status = status()
    assertEquals("connected", status.getString("state"))
    // pongCount is one after a single blePing.
    assertEquals(1.0, status.getDouble("pongCount"), 0.0)
    // Readings hold each packet as a JSON string, so it is parsed again here.
    assertEquals(13.1, JSONObject(status.getJSONObject("readings").getString("power")).getDouble("batvolts"), 0.0)
    assertEquals("connected", peer()!!.getString("state"))
  }

  @Test
  fun configureNeedsAnAddressOrTheSavedOne() {
    // With no address given and none saved yet, enabling capture is refused.
    rejected(call("bleConfigure", true, null, null, null), "APPAGON_BLE_CONFIGURE_FAILED Selecciona un dispositivo Bluetooth")
    board()
    // Disabling with null arguments keeps the saved master, so a later enable with null arguments
    // reuses BOARD.
    assertNull(call("bleConfigure", false, null, null, null))
    assertFalse(status().getBoolean("captureEnabled"))
    assertNull(call("bleConfigure", true, null, null, null))
    assertEquals(BOARD, status().getString("address"))
    rejected(call("bleConfigure", true, "24:6F:28:AA:10", null, null), "APPAGON_BLE_CONFIGURE_FAILED")
  }

  @Test
  fun addCaptureAndDisconnectADevice() {
    call("bleActivateAccount")
    second()
    assertEquals("connected", peer(SECOND)!!.getString("state"))
    assertNull(call("bleSetDeviceCapture", SECOND, true))
    host.advance(2000)
    assertTrue(peer(SECOND)!!.getBoolean("captureEnabled"))
    assertEquals("connected", status().getString("state"))
    assertNull(call("bleDeviceDisconnect", SECOND))
    // Disconnecting disables the device's saved profile, the only one stored here.
    assertFalse(AppagonDevices.profiles(app).single().getBoolean("enabled"))
    assertEquals("disconnected", peer(SECOND)!!.getString("state"))
    // BOARD was never added in this test, so setting its capture is refused.
    rejected(call("bleSetDeviceCapture", BOARD, true), "APPAGON_DEVICE_CAPTURE")
  }

  @Test
  fun aliasIsTrimmedAndMonitoringSaved() {
    board()
    call("bleSetDeviceAlias", BOARD, "  Casa de campo con un nombre muy largo  ")
    call("bleSetDeviceMonitoring", BOARD, true)
    // The alias is trimmed and then cut to 32 characters, which keeps the space after muy.
    assertEquals("Casa de campo con un nombre muy ", peer()!!.getString("alias"))
    assertTrue(peer()!!.getBoolean("secondaryMonitoring"))
    rejected(call("bleSetDeviceAlias", "nada", "x"), "APPAGON_DEVICE_ALIAS")
  }

  @Test
  fun forgetOnlyAfterDisconnecting() {
    call("bleActivateAccount")
    second()
    assertEquals(BluetoothDevice.BOND_BONDED, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SECOND).bondState)
    // Forgetting a connected device is refused through the module and throws IllegalStateException
    // when called directly.
    rejected(call("bleForgetDevice", SECOND), "APPAGON_UNPAIR")
    assertThrows(IllegalStateException::class.java) { AppagonDevices.forget(app, SECOND) }
    call("bleDeviceDisconnect", SECOND)
    // After disconnecting, forgetting removes both the peer and the bond.
    assertNull(call("bleForgetDevice", SECOND))
    assertNull(peer(SECOND))
    assertEquals(BluetoothDevice.BOND_NONE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SECOND).bondState)
  }

  @Test
  fun pauseStopsEverythingUntilTheAccountIsActivated() {
    board()
    call("blePauseAll")
    host.settle()
    assertFalse(prefs.getBoolean("account_active", true))
    // Pausing clears readings, disables the profile and makes device pings fail until the account
    // is activated and capture set again.
    assertEquals(JSONObject().toString(), status().getJSONObject("readings").toString())
    assertFalse(AppagonDevices.profiles(app).single().getBoolean("enabled"))
    assertFalse(call("bleDevicePing", BOARD) as Boolean)
    call("bleActivateAccount")
    call("bleSetDeviceCapture", BOARD, true)
    host.advance(2000)
    assertEquals("connected", status().getString("state"))
    // Without background permission the service stops once the app leaves the foreground.
    call("setBackgroundEnabled", false)
    event("@background")
    assertFalse(call("bleDevicePing", BOARD) as Boolean)
    // Returning to the foreground and waiting two seconds makes the ping succeed again.
    event("@foreground")
    host.advance(2000)
    assertTrue(call("bleDevicePing", BOARD) as Boolean)
  }

  @Test
  fun disconnectStopsCapture() {
    board()
    assertNull(call("bleDisconnect"))
    assertEquals("disconnected", status().getString("state"))
    assertFalse(status().getBoolean("captureEnabled"))
    rejected(call("blePing"), "APPAGON_BLE_DISCONNECTED")
  }

  @Test
  fun pingTheMasterAndADevice() {
    val board = board()
    board.drainCommands()
    assertNull(call("blePing"))
    assertTrue(call("bleDevicePing", BOARD) as Boolean)
    // Both the master ping and the device ping reach the same board, and drainCommands reports the
    // repeated command once with x2.
    assertEquals(listOf("PING x2"), board.drainCommands())
    // SECOND is not connected here, so its ping yields false rather than a rejection.
    assertFalse(call("bleDevicePing", SECOND) as Boolean)
  }

  @Test
  fun onlyValidCommandsReachTheBoard() {
    val board = board()
    board.drainCommands()
    // The same SW command with lowercase letters is refused.
    assertNull(call("bleCommand", "SW0123456789ABC"))
    rejected(call("bleCommand", "SW0123456789abc"), "APPAGON_SWITCH_COMMAND_INVALID")
    // Surrounding spaces are trimmed before the command is sent.
    assertNull(call("bleDeviceCommand", BOARD, " WIFI:4361736A:70617373 "))
    // CAL with 4.9 passes, while 5.0 is refused below.
    assertNull(call("bleDeviceCommand", BOARD, "CAL:L:rele1:4.9"))
    listOf("CAL:L:rele1:5.0", "WIFI:4361736a:", "WIFI_SCAN:123", "REBOOT").forEach {
      rejected(call("bleDeviceCommand", BOARD, it), "APPAGON_DEVICE_COMMAND Comando de dispositivo inválido")
    }
    // A valid command to a device that is not connected fails on sending, not on checking.
    rejected(call("bleDeviceCommand", SECOND, "SW1"), "APPAGON_DEVICE_COMMAND No se pudo enviar")
    assertEquals(listOf("SW0123456789ABC", "WIFI:4361736A:70617373", "CAL:L:rele1:4.9"), board.drainCommands().filter { it != "STATUS" })
  }

  @Test
  fun boardEventsAreAcknowledgedAfterTheUiOrWhenRepeated() {
    val board = board()
    event("@send", BOARD, "event", JSONObject("""{"event":"AC_OFF","seq":5,"boot":"b7"}"""))
    val events = call("readEvents") as JSONArray
    assertEquals("off", events.getJSONObject(0).getString("event"))
    board.drainCommands()
    call("acknowledgeEvents", JSONArray().put(events.getJSONObject(0).getString("id")))
    // The ACK, made of boot and sequence, goes out only after the UI acknowledges the event, and
    // the pending ACK set is then empty.
    assertEquals(listOf("ACK:b7:5"), board.drainCommands())
    assertTrue(prefs.getStringSet("ble_ack_commands", null)!!.isEmpty())
    event("@send", BOARD, "event", JSONObject("""{"event":"AC_ON","seq":6,"boot":"b7"}"""))
    event("@send", BOARD, "event", JSONObject("""{"event":"AC_ON","seq":6,"boot":"b7"}"""))
    // The first copy of seq 6 waits for the UI, but its repeat is acknowledged at once with a
    // single ACK. The list holds only that one event, since the off was acknowledged.
    assertEquals(listOf("ACK:b7:6"), board.drainCommands())
    assertEquals(1, (call("readEvents") as JSONArray).length())
  }

  @Test
  fun voltagesAreDrainedUntilAcknowledged() {
    board()
    event("@send", BOARD, "power", JSONObject().put("batteryVoltage", "12.5"))
    val voltages = call("bleDrainVoltages") as JSONArray
    assertEquals(12.5, voltages.getJSONObject(0).getDouble("voltage"), 0.0)
    call("bleAcknowledgeVoltages", JSONArray().put(voltages.getJSONObject(0).getString("id")))
    assertEquals(0, (call("bleDrainVoltages") as JSONArray).length())
  }

  @Test
  fun provisioningStoresTheTokenOnABondedBoard() {
    call("bleActivateAccount")
    second()
    // A 43-character token is accepted for the bonded SECOND, while 42 characters are refused as
    // invalid.
    assertNull(call("bleProvisionDevice", SECOND, "a".repeat(43)))
    rejected(call("bleProvisionDevice", SECOND, "a".repeat(42)), "APPAGON_DEVICE_PROVISION_INVALID")
    // BOARD was not added in this test, so provisioning it fails.
    rejected(call("bleProvisionDevice", BOARD, "a".repeat(43)), "APPAGON_DEVICE_PROVISION_FAILED")
  }

  @Test
  fun aLegacyAddressBecomesAProfile() {
    // Only the old single-address keys are set, with no profile saved.
    prefs.edit().putString("ble_address", BOARD).putBoolean("ble_capture", true).commit()
    val profile = AppagonDevices.profiles(app).single()
    assertEquals(BOARD, profile.getString("id"))
    assertTrue(profile.getBoolean("enabled"))
    // Reading the profiles yields one enabled profile that is also the master, and no scan is
    // started.
    assertEquals(BOARD, AppagonDevices.master(app))
    assertFalse(AppagonBleService.isScanning())
  }

  @Test
  fun aClassicMasterReadsLinesOverRfcomm() {
    call("bleActivateAccount")
    // The extra CLASSIC argument marks the advertisement as a classic device rather than BLE.
    event("@device", CLASSIC, "APPagon Clasico", JSONObject().put("modelo", "APPAGON-C3"), "CLASSIC")
    call("bleConfigure", true, CLASSIC, "APPagon Clasico", "CLASSIC")
    val board = host.boards.getValue(CLASSIC)
    event("@send", CLASSIC, "power", JSONObject().put("batvolts", 12.7))
    event("@send", CLASSIC, "device", JSONObject().put("modelo", "APPAGON-C3"))
    val status = status()
    assertEquals("connected", status.getString("state"))
    assertEquals("connected", peer(CLASSIC)!!.getString("state"))
    assertEquals(12.7, JSONObject(status.getJSONObject("readings").getString("power")).getDouble("batvolts"), 0.0)
    board.drainCommands()
    assertNull(call("blePing"))
    assertNull(call("bleCommand", "SW0123456789ABC"))
    event("@send", CLASSIC, "event", JSONObject("""{"event":"AC_OFF","seq":1,"boot":"c1"}"""))
    val events = call("readEvents") as JSONArray
    assertEquals("off", events.getJSONObject(0).getString("event"))
    call("acknowledgeEvents", JSONArray().put(events.getJSONObject(0).getString("id")))
    // The board receives the ping, the switch command and the ACK in that order; lines starting
    // with STATUS are left out.
    assertEquals(listOf("PING", "SW0123456789ABC", "ACK:c1:1"), board.drainCommands().filterNot { it.startsWith("STATUS") })
  }

  companion object {
    const val SECOND = "24:6F:28:AA:10:02"
    const val CLASSIC = "30:AE:A4:11:22:33"
  }
}
