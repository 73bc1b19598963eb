/*
 * Covers the stored state behind the module: power events from the charger and boards, their
 * acknowledgement and pending queue, and app id and remote version checks. It also covers voltage
 * sampling, the battery optimization prompt, the runtime permission check and the current Wi-Fi
 * name. Some tests go through module calls, others call AppagonStore directly after setting
 * preferences.
 */
package com.pelmevo.registroluz

import com.pelmevo.registroluz.appagon.AppagonRuntime
import com.pelmevo.registroluz.appagon.AppagonStore
import android.content.Context
import android.os.PowerManager
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StoreTest : AppagonTestBase() {
  private fun events() = (call("readEvents") as JSONArray).let { a -> List(a.length()) { a.getJSONObject(it) } }

  @Test
  fun chargerEventsAreRecordedOnlyWithTheAccountActive() {
    // Before the account is active, configure with auto detection on still records no charger
    // events.
    call("configure", "ABC123", true)
    event("@charger", false)
    assertEquals(0, events().size)
    call("bleActivateAccount")
    call("configure", "ABC123", true)
    assertTrue(notifications().contains("APPagon | Detección del cargador activa"))
    event("@charger", false)
    // The second off within five seconds is dropped, so one off and one on are listed.
    event("@charger", false)
    event("@charger", true)
    assertEquals(listOf("off", "on"), events().map { it.getString("event") })
    prefs.edit().putBoolean("ble_capture", true).commit()
    // While board capture is on, charger changes are not recorded.
    event("@charger", false)
    assertEquals(2, events().size)
  }

  @Test
  fun aRepeatedEventIsDroppedOnlyWithinFiveSeconds() {
    prefs.edit().putBoolean("account_active", true).putBoolean("auto_detect", true).commit()
    AppagonStore.addPowerEvent(app, "on")
    AppagonStore.addPowerEvent(app, "on")
    // The last event is moved exactly five seconds back, which no longer counts as a repeat, so
    // the third on is kept.
    prefs.edit().putLong("last_event_at", System.currentTimeMillis() - 5_000).commit()
    AppagonStore.addPowerEvent(app, "on")
    assertEquals(2, AppagonStore.uiEvents(app).size)
  }

  @Test
  fun acknowledgedEventsLeaveTheListAndBlankIdsAreDropped() {
    AppagonStore.addPowerEvent(app, "off")
    AppagonStore.addPowerEvent(app, "on")
    val first = events().first().getString("id")
    // The blank id is ignored. Acknowledging removes the event from the UI list but not from the
    // pending queue.
    assertNull(call("acknowledgeEvents", JSONArray(listOf("", first))))
    assertEquals(listOf("on"), events().map { it.getString("event") })
    assertEquals(2, AppagonStore.pendingEvents(app).size)
  }

  @Test
  fun appIdIsSixLettersOrDigits() {
    call("configure", "ABC123", false)
    assertEquals("ABC123", call("getAppId"))
    // An invalid id leaves no id at all rather than keeping ABC123.
    call("configure", "ABC12!", false)
    assertNull(call("getAppId"))
  }

  @Test
  fun onlyThreePartVersionsAreSaved() {
    assertNull(call("getRemoteVersion"))
    AppagonStore.saveRemoteVersion(app, "2.10.3")
    // A two-part version is ignored and the earlier one stays.
    AppagonStore.saveRemoteVersion(app, "2.11")
    assertEquals("2.10.3", call("getRemoteVersion"))
  }

  @Test
  fun pendingEventsStayUntilRemoved() {
    AppagonStore.addPowerEvent(app, "off")
    val pending = AppagonStore.pendingEvents(app)
    assertTrue(AppagonStore.hasPending(app))
    AppagonStore.removePending(app, setOf(pending.single().id))
    assertFalse(AppagonStore.hasPending(app))
  }

  @Test
  fun boardEventsAreQueuedOnceAndAckKeepsTheHighestSequence() {
    // addBleEvent returns false when it stores a new event and true otherwise; the second call is
    // a duplicate.
    assertFalse(AppagonStore.addBleEvent(app, "off", 1_800_000_000_000, "4", BOARD, "b1"))
    assertTrue(AppagonStore.addBleEvent(app, "off", 1_800_000_000_000, "4", BOARD, "b1"))
    assertEquals(1, AppagonStore.uiEvents(app).size)
    assertEquals(setOf("ACK:b1:4"), AppagonStore.pendingBleAcknowledgements(app))
    // Out-of-range times are only acknowledged; a lower sequence changes nothing.
    assertTrue(AppagonStore.addBleEvent(app, "on", 0, "2", BOARD, "b1"))
    assertTrue(AppagonStore.addBleEvent(app, "on", 0, "9", BOARD, "b1"))
    assertEquals(setOf("ACK:b1:9"), AppagonStore.pendingBleAcknowledgements(app))
    // A queued event is still recognised after the seen set has lost it.
    prefs.edit().remove("ble_seen").commit()
    assertTrue(AppagonStore.addBleEvent(app, "off", 1_800_000_000_000, "4", BOARD, "b1"))
  }

  @Test
  fun voltagesMoveInSteps() {
    // Three readings 0.04 V apart leave two entries, so small changes are skipped.
    listOf(12.30, 12.34, 12.38).forEach { AppagonStore.addVoltage(app, it, 1L) }
    assertEquals(2, AppagonStore.drainVoltages(app).length())
    repeat(120) { AppagonStore.addVoltage(app, 10.0 + it * 0.1, 1L) }
    // 120 readings 0.1 V apart drain as 100 entries.
    assertEquals(100, AppagonStore.drainVoltages(app).length())
  }

  @Test
  fun batteryOptimizationPromptOpensOnceUntilAutoDetectIsOff() {
    call("bleActivateAccount")
    call("configure", "ABC123", true)
    assertEquals(false, call("requestUnrestrictedBattery"))
    // The first request opens the battery optimization settings and returns false, since the app
    // is not exempt yet.
    assertTrue(host.report().contains("activity started: android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS"))
    assertEquals(false, call("requestUnrestrictedBattery"))
    assertTrue(host.report().none { it.startsWith("activity started") })
    call("configure", "ABC123", false)
    call("configure", "ABC123", true)
    // Turning auto detection off and on again allows the prompt once more.
    assertTrue(AppagonStore.mayPromptForUnrestrictedBattery(app))
    shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(app.packageName, true)
    assertEquals(true, call("requestUnrestrictedBattery"))
  }

  @Test
  fun backgroundWorkNeedsTheAccountAndBackgroundOrForeground() {
    assertFalse(AppagonRuntime.allowed(app))
    prefs.edit().putBoolean("account_active", true).putBoolean("allow_background", false).commit()
    // With the account active, work is allowed in the foreground even with background use off; the
    // activity's resume set ble_foreground to true.
    assertTrue(AppagonRuntime.allowed(app))
    prefs.edit().putBoolean("ble_foreground", false).commit()
    assertFalse(AppagonRuntime.allowed(app))
  }

  @Test
  fun currentWifiNameOrNull() {
    assertNull(call("wifiCurrentSsid"))
    event("@wifi", "Casa-2G")
    assertEquals("Casa-2G", call("wifiCurrentSsid"))
  }
}
