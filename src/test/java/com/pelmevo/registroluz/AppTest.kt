/*
 * Checks startup through the host: the activity and application wiring, and the back key. It also
 * covers foreground and background switches that change the board's report rate, and the queue of
 * alert ids recorded when a notification is tapped.
 */
package com.pelmevo.registroluz

import com.facebook.react.ReactApplication
import com.pelmevo.registroluz.appagon.AppagonAlerts
import com.pelmevo.registroluz.appagon.AppagonBackgroundModule
import com.pelmevo.registroluz.appagon.AppagonOpenedAlert
import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.util.ReflectionHelpers

class AppTest : AppagonTestBase() {
  @Test
  fun startCreatesTheModuleAndLeavesTheSplash() {
    val activity = host.activity!!.get()
    assertTrue(app is MainApplication)
    assertEquals(R.style.AppTheme, ReflectionHelpers.callInstanceMethod<Int>(activity, "getThemeResId"))
    assertEquals("main", ReflectionHelpers.callInstanceMethod<String>(activity, "getMainComponentName"))
    assertTrue((app as ReactApplication).reactNativeHost.getModule("AppagonBackground") is AppagonBackgroundModule)
    assertEquals("APPagon", app.getString(R.string.app_name))
    listOf(R.mipmap.ic_launcher, R.color.splashscreen_background, R.style.Theme_App_SplashScreen).forEach {
      assertTrue(app.resources.getResourceName(it).startsWith("com.pelmevo.registroluz:"))
    }
    // The activity's resume reached the module's lifecycle listener.
    assertTrue(prefs.getBoolean("ble_foreground", false))
  }

  @Test
  fun backOnTheRootActivityFinishesIt() {
    assertEquals("activity closed", event("@back"))
  }

  @Test
  fun leavingAndReturningSwitchesTheBoardRate() {
    val board = board()
    // Clears commands sent while connecting, so only those caused by the switch are seen.
    board.drainCommands()
    event("@background")
    assertFalse(prefs.getBoolean("ble_foreground", true))
    assertTrue(board.drainCommands().contains("RATE:SLOW x2"))
    event("@foreground")
    assertTrue(board.drainCommands().contains("RATE:FAST x2"))
  }

  @Test
  fun tappedAlertsAreConsumedFirstInFirstOut() {
    // Raises a secondary limit alert directly, without a switches packet; each incident gives its
    // own alert id.
    fun alert(incident: Int) = AppagonAlerts.secondaryLimit(app, BOARD, JSONObject(
      """{"c2protocol":1,"c2boot":"0123456789abcdef","c2incident":$incident,"c2triplimit":1.5,"c2tripamps":2}"""))
    alert(1)
    notifications()
    // Taps the first alert while the activity is open, and the second after it has closed; both
    // ids are kept in order.
    event("@tap")
    alert(2)
    notifications()
    event("@close")
    event("@tap")
    // The id joins secondary-limit, the device address, c2boot and the incident with colons.
    assertEquals("secondary-limit:$BOARD:0123456789abcdef:1", call("consumeOpenedAlertId"))
    assertEquals("secondary-limit:$BOARD:0123456789abcdef:2", call("consumeOpenedAlertId"))
    assertNull(call("consumeOpenedAlertId"))
  }

  @Test
  fun aBlankAlertExtraRecordsNothing() {
    val intent = Intent().putExtra(AppagonOpenedAlert.EXTRA_ALERT_ID, " ")
    // A whitespace-only id still counts as a captured alert intent, yet nothing is queued for
    // consume.
    assertTrue(AppagonOpenedAlert.captureIntent(app, intent))
    assertNull(AppagonOpenedAlert.consume(app))
  }
}
