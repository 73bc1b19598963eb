/*
 * The host's side of the start, under Robolectric: it launches the app as Android would
 * (MainApplication, then MainActivity from its launcher intent), runs the services the app starts,
 * plays the JavaScript app by calling AppagonBackground's methods through the React Native
 * stand-in, and plays the outside world (charger, boards, taps, Wi-Fi, time). After each step it
 * reports the promise's outcome, the notifications posted, the activities started and the commands
 * each board received.
 */
package com.pelmevo.registroluz.start

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.pelmevo.registroluz.MainActivity
import com.pelmevo.registroluz.esp32.Esp32Board
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.Duration
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.Shadows.shadowOf

class AppagonHost(private val files: File? = null) {
  val app = RuntimeEnvironment.getApplication()
  var activity: ActivityController<MainActivity>? = null
  val boards = mutableMapOf<String, Esp32Board>()
  private val services = mutableMapOf<String, ServiceController<Service>>()
  private val seen = IdentityHashMap<Notification, Boolean>()
  private var newest: Notification? = null
  private var server: HttpsServer? = null
  private var resumed = false
  @Volatile private var last: String = "null"

  /** The user grants what the app asks for, then opens it from the launcher. */
  fun start(): AppagonHost {
    shadowOf(app).grantPermissions(
      Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_SCAN,
      Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
    )
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    launch(launchIntent())
    return this
  }

  private fun launchIntent() = requireNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))

  private fun launch(intent: Intent) {
    activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    resumed = true
    settle()
  }

  /** Runs what is due on the main thread and the services started or stopped meanwhile. */
  fun settle() {
    repeat(100) {
      shadowOf(Looper.getMainLooper()).idle()
      var moved = false
      while (true) {
        val intent = shadowOf(app).nextStartedService ?: break
        moved = true
        val name = requireNotNull(intent.component).className
        val controller = services.getOrPut(name) {
          @Suppress("UNCHECKED_CAST")
          Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
        }
        controller.withIntent(intent).startCommand(0, 1)
      }
      while (true) {
        val intent = shadowOf(app).nextStoppedService ?: break
        moved = true
        services.remove(requireNotNull(intent.component).className)?.destroy()
      }
      services.entries.filter { shadowOf(it.value.get()).isStoppedBySelf }.forEach {
        moved = true
        services.remove(it.key)?.destroy()
      }
      // Classic boards wait for the app's readers of the sockets just opened.
      boards.values.forEach { if (it.settle()) moved = true }
      if (!moved) return
    }
  }

  /** Lets time pass on the phone's clock, running what falls due on the way. */
  fun advance(millis: Long) {
    var left = millis
    while (left > 0) {
      val step = minOf(left, 100)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
      settle()
      left -= step
    }
  }

  /** Calls a module method as JavaScript would and waits (bounded) for its promise. */
  fun call(method: String, vararg args: Any?): String {
    val result = AtomicReference<String?>()
    val promise = object : Promise {
      override fun resolve(value: Any?) {
        if (result.get() != null) return
        // Written before the result, which the waiting thread reads first.
        last = json(value)
        result.compareAndSet(null, "resolve $last")
      }
      override fun reject(code: String, message: String?) { result.compareAndSet(null, "reject $code $message") }
      override fun reject(code: String, throwable: Throwable?) { reject(code, throwable?.message) }
      override fun reject(code: String, message: String?, throwable: Throwable?) { reject(code, message) }
    }
    val host = (app as ReactApplication).reactNativeHost
    host.call("AppagonBackground", method, JSONArray(args.toList()), promise)
    val deadline = System.currentTimeMillis() + 30_000
    settle()
    while (result.get() == null && System.currentTimeMillis() < deadline) {
      Thread.sleep(20)
      advance(50)
    }
    return result.get() ?: "pending"
  }

  private fun json(value: Any?): String = when (value) {
    null -> "null"
    is String -> JSONObject.quote(value)
    else -> value.toString()
  }

  /** A host event: the outside world or the user acts on the phone. */
  fun event(name: String, args: JSONArray): String {
    val controller = activity
    when (name) {
      "@charger" -> app.sendBroadcast(Intent(if (args.getBoolean(0)) Intent.ACTION_POWER_CONNECTED else Intent.ACTION_POWER_DISCONNECTED))
      "@device" -> {
        val address = args.getString(0)
        boards.getOrPut(address) {
          Esp32Board(address, args.getString(1), args.getJSONObject(2), args.optString(3) == "CLASSIC")
        }.advertise()
      }
      "@send" -> requireNotNull(boards[args.getString(0)]) { "no board ${args.getString(0)}" }
        .send(args.getString(1), args.getJSONObject(2))
      "@tap" -> {
        val intent = shadowOf(requireNotNull(newest) { "no notification" }.contentIntent).savedIntent
        if (controller == null) launch(intent) else controller.newIntent(intent).also { foreground(it) }
      }
      "@background" -> if (resumed) controller?.pause()?.stop().also { resumed = false }
      "@foreground" -> if (controller == null) launch(launchIntent()) else foreground(controller)
      "@back" -> controller?.get()?.onBackPressed()
      "@close" -> controller?.let { close(it) }
      "@wifi" -> {
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID(args.getString(0))
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(info)
      }
      "@wait" -> advance(args.getLong(0))
      else -> throw IllegalArgumentException("unknown host event $name")
    }
    settle()
    activity?.get()?.takeIf(Activity::isFinishing)?.let { activity?.let(::close) }
    return "activity " + when {
      activity == null -> "closed"
      resumed -> "resumed"
      else -> "in background"
    }
  }

  private fun foreground(controller: ActivityController<MainActivity>) {
    if (!resumed) controller.restart().resume()
    resumed = true
  }

  private fun close(controller: ActivityController<MainActivity>) {
    if (resumed) controller.pause().stop()
    controller.destroy()
    activity = null
    resumed = false
    settle()
  }

  /** What the host saw since the last report. */
  fun report(): List<String> {
    val lines = mutableListOf<String>()
    val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    shadowOf(manager).allNotifications.filter { seen.put(it, true) == null }.sortedBy { it.`when` }.forEach {
      newest = it
      val extras = it.extras
      lines += "notification: ${extras.getCharSequence(Notification.EXTRA_TITLE)} | ${extras.getCharSequence(Notification.EXTRA_TEXT)}"
    }
    while (true) lines += "activity started: " + (shadowOf(app).nextStartedActivity ?: break).action
    boards.values.forEach { board ->
      board.drainCommands().takeIf { it.isNotEmpty() }?.let { lines += "board ${board.address} received: ${it.joinToString(", ")}" }
    }
    return lines
  }

  /**
   * Runs one script line and returns its outcome and what the host saw. As the JavaScript app
   * passes on what a call returned, {$} stands for the last resolved value and {$.id} for the ids
   * of the objects it held; {files} is the script's folder served over HTTPS.
   */
  fun step(line: String): List<String> {
    val ids = JSONArray().also { out ->
      val value = JSONArray("[$last]").opt(0) as? JSONArray ?: JSONArray()
      (0 until value.length()).forEach { value.optJSONObject(it)?.let { item -> out.put(item.optString("id")) } }
    }
    var text = line.replace("{$}", last).replace("{$.id}", ids.toString())
    if (files != null && "{files}" in text) text = text.replace("{files}", serve(files))
    val step = JSONArray(text)
    val args = JSONArray((1 until step.length()).map { step.get(it) })
    val outcome = try {
      val name = step.getString(0)
      if (name.startsWith("@")) event(name, args)
      else call(name, *(0 until args.length()).map { args.get(it).takeUnless { v -> v == JSONObject.NULL } }.toTypedArray())
    } catch (error: Exception) {
      "error ${error.cause?.message ?: error.message}"
    }
    return listOf(outcome) + report()
  }

  /**
   * Serves a folder over HTTPS on this machine with a certificate made for this run (keytool),
   * which the phone's HTTPS connections trust, and returns its base address.
   */
  fun serve(folder: File): String {
    server?.let { return "https://localhost:${it.address.port}" }
    val store = File.createTempFile("appagon-host", ".p12").also { it.delete() }
    val made = ProcessBuilder(
      File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keystore", store.path,
      "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "host", "-keyalg", "RSA", "-validity", "2",
      "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
    ).redirectErrorStream(true).start().waitFor()
    check(made == 0) { "keytool failed" }
    val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "changeit".toCharArray()) } }
    val context = SSLContext.getInstance("TLS")
    context.init(
      KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "changeit".toCharArray()) }.keyManagers,
      TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers,
      null,
    )
    HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
    val https = HttpsServer.create(InetSocketAddress("localhost", 0), 0)
    https.httpsConfigurator = HttpsConfigurator(context)
    https.createContext("/") { exchange ->
      val file = File(folder, exchange.requestURI.path.removePrefix("/"))
      val body = if (file.isFile && file.canonicalPath.startsWith(folder.canonicalPath)) file.readBytes() else null
      exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
      body?.let { exchange.responseBody.write(it) }
      exchange.close()
    }
    https.start()
    server = https
    return "https://localhost:${https.address.port}"
  }

  /** Closes the app: the activity, the services and the file server. */
  fun stop() {
    activity?.let(::close)
    services.values.forEach { it.destroy() }
    services.clear()
    server?.stop(0)
  }
}
