package com.pelmevo.registroluz

import android.content.Context
import com.pelmevo.registroluz.appagon.AppagonAlerts
import com.pelmevo.registroluz.appagon.AppagonFirmware
import com.pelmevo.registroluz.esp32.Esp32Board
import com.pelmevo.registroluz.start.AppagonHost
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app through the host for each test; the app's singletons start afresh too. */
@RunWith(RobolectricTestRunner::class)
abstract class AppagonTestBase {
  lateinit var host: AppagonHost
  val files: File = File("target/test-files").apply { mkdirs() }
  val app get() = host.app
  val prefs get() = app.getSharedPreferences("appagon_background", Context.MODE_PRIVATE)

  @Before
  fun open() {
    fun field(target: Any, name: String) = target.javaClass.getDeclaredField(name).apply { isAccessible = true }
    fun reset(target: Any, name: String, value: Any?) = field(target, name).set(target, value)
    reset(AppagonAlerts, "historyDatabase", null)
    (field(AppagonAlerts, "secondaryLimitSeen").get(AppagonAlerts) as MutableSet<*>).clear()
    reset(AppagonFirmware, "state", JSONObject().put("phase", "idle"))
    reset(AppagonFirmware, "bundle", null)
    host = AppagonHost(files).start()
  }

  @After
  fun close() = host.stop()

  /** Calls a module method and returns what it resolved, or the rejection text. */
  fun call(method: String, vararg args: Any?): Any? {
    val outcome = host.call(method, *args)
    if (!outcome.startsWith("resolve ")) return outcome
    return JSONArray("[${outcome.removePrefix("resolve ")}]").get(0).takeUnless { it == JSONObject.NULL }
  }

  fun status() = call("bleStatus") as JSONObject

  fun event(name: String, vararg args: Any?) = host.event(name, JSONArray(args.toList()))

  /** The account is active and a board is in range, added and captured as master. */
  fun board(address: String = BOARD, info: JSONObject = JSONObject().put("modelo", "APPAGON-S3").put("version", "1.0.0")): Esp32Board {
    call("bleActivateAccount")
    event("@device", address, "APPagon Casa", info)
    call("bleConfigure", true, address, "APPagon Casa", "BLE")
    host.advance(2000)
    host.report()
    return host.boards.getValue(address)
  }

  /** Notifications posted since the last look, as "title | text". */
  fun notifications() = host.report().filter { it.startsWith("notification: ") }.map { it.removePrefix("notification: ") }.toSet()

  companion object {
    const val BOARD = "24:6F:28:AA:10:01"
  }
}
