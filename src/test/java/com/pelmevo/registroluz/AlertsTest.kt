/*
 * Runs the alert rules end to end through the host. Each test first sends thresholds and a battery
 * curve with configure, then feeds board packets through event and reads back notifications() and
 * the alert history. Charge comes from the 12.8V reposo curve, which maps 12.0 V to 0% and 13.4 V
 * to 100%. So 12.1 V reads as 7% and trips both the low threshold of 20 and the very-low threshold
 * of 10. The secondary limit test instead sends a switches packet from a second added device.
 */
package com.pelmevo.registroluz

import com.pelmevo.registroluz.appagon.AppagonAlerts
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AlertsTest : AppagonTestBase() {
  /**
   * Every threshold starts enabled. Tests copy this object through its string form before changing
   * a field, so the shared value stays as built here.
   */
  private val settings = JSONObject().apply {
    listOf("lowBattery" to 20, "veryLowBattery" to 10, "bluetoothBattery" to 15, "fullBattery" to 95).forEach { (name, threshold) ->
      put("${name}Threshold", threshold).put("${name}Enabled", true)
    }
    put("acDisconnectEnabled", true).put("acConnectEnabled", true)
  }
  /**
   * Condition states handed to configureAlerts with every settings change; only acConnected starts
   * true.
   */
  private val known = """{"lowBattery":false,"veryLowBattery":false,"fullBattery":false,"bluetoothBattery":false,"acDisconnected":false,"acConnected":true}"""
  private val curves = """{"12.8V":{"reposo":[{"voltaje_total":13.4,"soc":100},{"voltaje_total":12.0,"soc":0}]}}"""

  private fun configure(values: JSONObject = settings) {
    assertEquals(null, call("configureAlerts", values.toString(), known))
    assertEquals(null, call("configureAlertCurves", curves, "12.8V", "reposo", "20A"))
  }

  /**
   * Sends a lite power report from the master board. extra is raw JSON text placed after batvolts,
   * so it must begin with a comma.
   */
  private fun power(volts: Double, extra: String = "") =
    event("@send", BOARD, "power", JSONObject("""{"reportetipo":"lite","batvolts":$volts$extra}"""))

  @Test
  fun alertSettingsAreChecked() {
    configure()
    // A threshold of 120 is refused, and so is a settings object missing one enabled flag.
    assertTrue((call("configureAlerts", JSONObject(settings.toString()).put("lowBatteryThreshold", 120).toString(), known) as String)
      .startsWith("reject APPAGON_ALERTS_CONFIGURE_FAILED"))
    assertTrue((call("configureAlerts", JSONObject(settings.toString()).apply { remove("acConnectEnabled") }.toString(), known) as String)
      .startsWith("reject APPAGON_ALERTS_CONFIGURE_FAILED"))
  }

  @Test
  fun alertCurvesAreChecked() {
    configure()
    // A battery type absent from the curve table is refused, and so is the rating 25A with a known
    // type.
    assertTrue((call("configureAlertCurves", curves, "12V", "reposo", "20A") as String).startsWith("reject APPAGON_ALERT_CURVES_CONFIGURE_FAILED"))
    assertTrue((call("configureAlertCurves", curves, "12.8V", "reposo", "25A") as String).startsWith("reject"))
  }

  @Test
  fun batteryAndAcAlertsFromTheMasterBoard() {
    configure()
    board()
    // batpropia 10 is at or below the bluetooth threshold of 15 and is shown as given. Meanwhile
    // 12.1 V becomes 7% on the curve.
    power(12.1, ""","batpropia":10""")
    assertEquals(setOf("Alerta, Batería baja! | 7%", "Alerta, Batería muy baja! | 7%", "Alerta, Batería de Bluetooth baja! | 10%"), notifications())
    event("@send", BOARD, "event", JSONObject("""{"event":"AC_OFF","seq":1,"boot":"b1"}"""))
    assertEquals(setOf("Alerta, se ha ido la luz! | "), notifications())
    event("@send", BOARD, "ac", JSONObject("""{"ac":true}"""))
    assertEquals(setOf<String>(), notifications())
    // Four entries remain: the three battery alerts and the outage; the AC return adds none.
    assertEquals(listOf("yellow", "red", "red", "yellow"), history().map { it.getString("kind") })
  }

  @Test
  fun alertsFireOnlyWhenAConditionTurnsTrue() {
    configure(JSONObject(settings.toString()).put("veryLowBatteryEnabled", false))
    board()
    // 12.2 V is 14%, still low, so it raises nothing new. 13.0 V is 71%, which clears the
    // condition so the next 12.1 V raises it again.
    power(12.1)
    power(12.2)
    assertEquals(setOf("Alerta, Batería baja! | 7%"), notifications())
    power(13.0)
    power(12.1)
    assertEquals(setOf("Alerta, Batería baja! | 7%"), notifications())
    // The disabled condition kept its state, so enabling it raises nothing for a low that stays.
    configure()
    power(12.1)
    assertEquals(setOf<String>(), notifications())
  }

  @Test
  fun chargeIsInterpolatedOnTheCurveAndClampedAtItsEnds() {
    configure(JSONObject(settings.toString()).put("fullBatteryThreshold", 40))
    board()
    // 12.7 V lies halfway between 12.0 and 13.4, giving 50%, which is above the lowered full
    // threshold of 40.
    power(12.7)
    assertEquals(setOf("Atención, batería llena! | 50%"), notifications())
    // Voltages past either end of the curve clamp to 0% and 100%.
    power(11.0)
    power(14.9)
    assertEquals(setOf("Alerta, Batería baja! | 0%", "Alerta, Batería muy baja! | 0%", "Atención, batería llena! | 100%"), notifications())
  }

  @Test
  fun nothingIsRaisedWithoutCaptureOrStaleEvents() {
    configure()
    board()
    // An AC_OFF timed three minutes ago notifies nothing.
    event("@send", BOARD, "event", JSONObject("""{"event":"AC_OFF","time":${System.currentTimeMillis() - 180_000}}"""))
    prefs.edit().putBoolean("ble_capture", false).commit()
    // Calls receive directly, with capture turned off in the preferences.
    AppagonAlerts.receive(app, "power", JSONObject("""{"reportetipo":"lite","batvolts":12.1}"""))
    assertEquals(setOf<String>(), notifications())
  }

  private fun switches(incident: Int) = event("@send", SECOND, "switches", JSONObject(
    """{"c2protocol":1,"c2boot":"0123456789abcdef","c2incident":$incident,"c2triplimit":2.5,"c2tripamps":2.731}"""))

  @Test
  fun secondaryLimitAlertsFromASwitchesPacketOnlyOnce() {
    call("bleActivateAccount")
    event("@device", SECOND, "APPagon Taller", JSONObject())
    call("bleAddDevice", SECOND, "APPagon Taller", "BLE")
    host.advance(2000)
    notifications()
    switches(3)
    // The limit is shown with a comma decimal, while the measured current is quoted as sent.
    assertEquals(setOf("Límite de consumo (2,5 A) superado en conexión secundaria | $SECOND. Medido: 2.731 A. " +
      "Relés apagados; reintento de condiciones tras 3 segundos."), notifications())
    // The same incident again raises nothing while the in-memory seen set still holds it.
    switches(3)
    // A later process knows the incident from the history alone.
    (AppagonAlerts.javaClass.getDeclaredField("secondaryLimitSeen").apply { isAccessible = true }.get(AppagonAlerts) as MutableSet<*>).clear()
    switches(3)
    assertEquals(setOf<String>(), notifications())
    assertEquals(1, history().size)
  }

  @Test
  fun historyListsAlertsOldestFirst() {
    configure()
    board()
    power(12.1)
    power(13.0, ""","ac":false""")
    val history = history()
    assertEquals(listOf("Alerta, Batería baja!", "Alerta, Batería muy baja!", "Alerta, se ha ido la luz!"), history.map { it.getString("title") })
    assertTrue(history.zipWithNext().all { (a, b) -> a.getLong("timestamp") <= b.getLong("timestamp") })
  }

  private fun history() = (call("readAlertHistory") as JSONArray).let { a -> List(a.length()) { a.getJSONObject(it) } }

  companion object {
    const val SECOND = "24:6F:28:AA:10:02"
  }
}
