/*
 * Stand-in for the ESP32 board (a device, not rebuilt), on Robolectric's Bluetooth shadows. It
 * advertises its name and the APPagon service, bonds when asked, and serves characteristics 1-10 to
 * every GATT client: notify+read 1 (power), 3 (pv), 4 (ac), 5 (device), 7 (event), 8 (switches);
 * write 2 (clock) and 6 (commands); write+read 9 (firmware frames) and 10 (provisioning token).
 * It answers PING with PONG, STATUS and CAL:STATUS with its device info and unacknowledged events,
 * drops events up to an ACK's sequence, and restarts with the new model/version after a checked
 * firmware upload. A CLASSIC board is bonded instead of advertising and speaks the same commands
 * and packets as lines on every RFCOMM socket the app opens to it. All its data comes from the
 * script (the start) or the test that drives it.
 */
package com.pelmevo.registroluz.esp32

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PipedOutputStream
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.shadows.ShadowBluetoothSocket

class Esp32Board(val address: String, private val name: String, private var info: JSONObject, private val classic: Boolean = false) {
  private val handler = Handler(Looper.getMainLooper())
  private val adapter = BluetoothAdapter.getDefaultAdapter()
  val device: BluetoothDevice = adapter.getRemoteDevice(address)
  private val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
  private val clients = mutableMapOf<BluetoothGatt, BluetoothGattCallback>()
  private val subscribed = mutableSetOf<Pair<BluetoothGatt, Int>>()
  private val events = mutableListOf<JSONObject>()
  private val commands = mutableListOf<String>()
  private val sockets = mutableListOf<BluetoothSocket>()
  private val fresh = mutableListOf<BluetoothSocket>()
  private var clockOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime()
  private var upload: ByteArrayOutputStream? = null
  private var header = ""

  init {
    val read = BluetoothGattCharacteristic.PROPERTY_READ
    val write = BluetoothGattCharacteristic.PROPERTY_WRITE
    val notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY
    for (n in 1..10) {
      val properties = when (n) { 2, 6 -> write; 9, 10 -> write or read; else -> notify or read }
      val c = BluetoothGattCharacteristic(uuid(n), properties, BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
      c.value = ByteArray(0)
      if (properties and notify != 0) c.addDescriptor(BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE))
      service.addCharacteristic(c)
    }
    characteristic(5).value = info.toString().toByteArray()
    Shadow.extract<BoardDeviceShadow>(device).apply {
      setName(name)
      if (classic) {
        // Paired in the phone's settings.
        setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
        setBondState(BluetoothDevice.BOND_BONDED)
        Shadow.extract<ShadowBluetoothAdapter>(adapter).setBondedDevices(adapter.bondedDevices.orEmpty() + device)
        rfcomm = { serve(it) }
      } else {
        setType(BluetoothDevice.DEVICE_TYPE_LE)
        setGattConnectionInterceptor { gatt -> attach(gatt) }
      }
    }
  }

  private fun characteristic(n: Int) = service.getCharacteristic(uuid(n))

  /** Comes into range: advertises its name and the service to current and later LE scans. */
  fun advertise() {
    if (classic) return
    val result = ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -50, SystemClock.elapsedRealtimeNanos())
    val scanner = Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner)
    scanner.addScanResult(result)
    scanner.activeScans.forEach { it.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
  }

  private fun advertisement(): ByteArray {
    val out = ByteArrayOutputStream()
    out.write(byteArrayOf(2, 1, 6))
    val id = java.nio.ByteBuffer.allocate(16).order(java.nio.ByteOrder.LITTLE_ENDIAN)
      .putLong(SERVICE.leastSignificantBits).putLong(SERVICE.mostSignificantBits).array()
    out.write(17); out.write(7); out.write(id)
    val text = name.toByteArray()
    out.write(text.size + 1); out.write(9); out.write(text)
    return out.toByteArray()
  }

  /** Each new GATT client sees the service and its callbacks pass through the board. */
  private fun attach(gatt: BluetoothGatt) {
    val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
    val app = shadow.gattCallback
    clients[gatt] = app
    shadow.addDiscoverableService(service)
    listOf(1, 3, 4, 5, 7, 8).forEach { shadow.allowCharacteristicNotification(characteristic(it)) }
    shadow.setGattCallback(object : BluetoothGattCallback() {
      override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = app.onConnectionStateChange(g, status, state)
      override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
      override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
      override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
        subscribed += g to number(d.characteristic.uuid)
        app.onDescriptorWrite(g, d, status)
      }
      @Suppress("DEPRECATION")
      override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) = app.onCharacteristicRead(g, c, status)
      @Suppress("DEPRECATION")
      override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
        val value = c.value.copyOf()
        app.onCharacteristicWrite(g, c, status)
        handler.post { written(g, number(c.uuid), value) }
      }
    })
    handler.post { gatt.connect() }
  }

  /** Each RFCOMM socket the app opens: what the app writes is read as command lines. */
  private fun serve(socket: BluetoothSocket) {
    sockets += socket
    fresh += socket
    val text = StringBuilder()
    Shadow.extract<ShadowBluetoothSocket>(socket).setOutputStream(object : PipedOutputStream() {
      override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

      override fun write(b: ByteArray, off: Int, len: Int) {
        val lines = (text.toString() + String(b, off, len, Charsets.UTF_8)).split("\n")
        text.setLength(0)
        text.append(lines.last())
        lines.dropLast(1).forEach { line -> handler.post { command(socket, line.trim()) } }
      }
    })
  }

  /**
   * Waits (bounded) until the app reads each socket opened since the last call: its reader then
   * has handed on the connection. Returns whether there was one.
   */
  fun settle(): Boolean {
    val opened = fresh.toList()
    fresh.clear()
    opened.forEach { socket -> awaitReader(socket) {} }
    return opened.isNotEmpty()
  }

  /**
   * Runs write under the lock of the app's end of the socket, then waits (bounded) until the
   * app's reader finds it empty: it notifies only then, when all it took has been handed on.
   */
  private fun awaitReader(socket: BluetoothSocket, write: () -> Unit) {
    val input = socket.inputStream
    synchronized(input) {
      write()
      val deadline = System.currentTimeMillis() + 2000
      do {
        @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
        (input as Object).wait(maxOf(1, deadline - System.currentTimeMillis()))
      } while (input.available() > 0 && System.currentTimeMillis() < deadline)
    }
  }

  /** One line to a connected socket, written from the main thread, which lives as long as the run. */
  private fun line(socket: BluetoothSocket, text: String) {
    if (!socket.isConnected) return
    try {
      awaitReader(socket) {
        Shadow.extract<ShadowBluetoothSocket>(socket).inputStreamFeeder.apply { write("$text\n".toByteArray()); flush() }
      }
    } catch (_: IOException) {
      sockets -= socket
    }
  }

  /** The commands received since the last call, each once with its count, in order. */
  fun drainCommands(): List<String> {
    val counts = commands.groupingBy { it }.eachCount()
    commands.clear()
    return counts.map { (command, count) -> if (count > 1) "$command x$count" else command }
  }

  /** A packet from the script on a channel: stored as the characteristic's value and notified. */
  fun send(channel: String, packet: JSONObject) {
    val n = CHANNELS.getValue(channel)
    when (n) {
      5 -> info = packet
      7 -> {
        // The board stamps events with the clock the phone set.
        if (!packet.has("time")) packet.put("time", clockOffset + SystemClock.elapsedRealtime())
        events += packet
      }
    }
    notify(n, packet.toString(), null)
  }

  @Suppress("DEPRECATION")
  private fun notify(n: Int, text: String, only: Any?) {
    if (classic) return sockets.toList().filter { only == null || it === only }.forEach { line(it, text) }
    val c = characteristic(n)
    val bytes = text.toByteArray()
    c.value = bytes
    clients.filter { (g, _) -> (only == null || g === only) && (g to n) in subscribed && connected(g) }
      .forEach { (g, app) -> app.onCharacteristicChanged(g, c, bytes) }
  }

  private fun connected(g: BluetoothGatt) = Shadow.extract<ShadowBluetoothGatt>(g).let { it.isConnected && !it.isClosed }

  private fun written(g: BluetoothGatt, n: Int, value: ByteArray) {
    when (n) {
      2 -> String(value).toLongOrNull()?.let { clockOffset = it - SystemClock.elapsedRealtime() }
      6 -> command(g, String(value))
      9 -> characteristic(9).value = frame(value).toByteArray()
      10 -> characteristic(10).value = "stored".toByteArray()
    }
  }

  private fun command(g: Any, text: String) {
    commands += text
    when {
      text == "PING" -> notify(1, "PONG", g)
      text == "STATUS" || text == "CAL:STATUS" -> {
        notify(5, info.toString(), null)
        events.forEach { notify(7, it.toString(), null) }
      }
      text.startsWith("TIME:") -> text.removePrefix("TIME:").toLongOrNull()?.let { clockOffset = it - SystemClock.elapsedRealtime() }
      text.startsWith("ACK:") -> {
        val (_, boot, seq) = text.split(":", limit = 3)
        events.removeAll { it.optString("boot") == boot && it.optLong("seq") <= (seq.toLongOrNull() ?: -1) }
      }
    }
  }

  /** Firmware frames: opcode, 16-bit counter, payload; the reply is counter:status:bytes:message. */
  private fun frame(value: ByteArray): String {
    val counter = (value[1].toInt() and 255) or ((value[2].toInt() and 255) shl 8)
    val payload = value.copyOfRange(3, value.size)
    val received = upload?.size() ?: 0
    fun reply(status: String, message: String = "ok") = "$counter:$status:${upload?.size() ?: 0}:$message"
    return when (value[0].toInt()) {
      1, 2 -> {
        if (received == 0 && header.isEmpty()) upload = ByteArrayOutputStream()
        header += String(payload, Charsets.US_ASCII)
        if (value[0].toInt() == 1) return reply("header")
        val parts = header.split("|")
        if (parts.size != 5 || parts[0] != "BEGIN") reply("error", "cabecera") else reply("ready")
      }
      3 -> {
        val offset = java.nio.ByteBuffer.wrap(payload, 0, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).int
        if (upload == null || offset != received) return reply("error", "desplazamiento")
        upload!!.write(payload, 4, payload.size - 4)
        reply("receiving")
      }
      4 -> {
        val parts = header.split("|")
        val image = upload?.toByteArray() ?: ByteArray(0)
        val sha = MessageDigest.getInstance("SHA-256").digest(image).joinToString("") { "%02x".format(it) }
        val result = if (parts.size == 5 && image.size.toString() == parts[1] && sha == parts[2]) {
          handler.postDelayed({ restart(parts[3], parts[4]) }, 500)
          reply("done")
        } else reply("error", "imagen")
        header = ""
        upload = null
        result
      }
      else -> {
        header = ""
        upload = null
        reply("error", "cancelado")
      }
    }
  }

  /** Restarts on the new firmware: every link drops, and reconnecting clients read the new info. */
  private fun restart(model: String, version: String) {
    info = JSONObject(info.toString()).put("modelo", model).put("version", version)
    characteristic(5).value = info.toString().toByteArray()
    clients.keys.toList().forEach { g -> Shadow.extract<ShadowBluetoothGatt>(g).notifyDisconnection(address) }
    clients.clear()
    subscribed.clear()
  }

  companion object {
    val SERVICE: UUID = UUID.fromString("b9431000-2c36-4f23-a98d-cbdb01a45e71")
    private val CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    private val CHANNELS = mapOf("power" to 1, "pv" to 3, "ac" to 4, "device" to 5, "event" to 7, "switches" to 8)

    fun uuid(n: Int): UUID = UUID.fromString("b94310%02d-2c36-4f23-a98d-cbdb01a45e71".format(n))

    private fun number(id: UUID) = (1..10).first { uuid(it) == id }
  }
}

/** The board accepts a bond when asked and forgets it when the phone removes it. */
@Implements(BluetoothDevice::class)
class BoardDeviceShadow : ShadowBluetoothDevice() {
  /** A classic board's: takes each RFCOMM socket opened to it. */
  var rfcomm: ((BluetoothSocket) -> Unit)? = null

  @Implementation
  override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket =
    rfcomm?.let { serve -> Shadow.newInstanceOf(BluetoothSocket::class.java).also(serve) }
      ?: super.createRfcommSocketToServiceRecord(uuid)

  @Implementation
  override fun createBond(): Boolean {
    setBondState(BluetoothDevice.BOND_BONDED)
    return true
  }

  @Implementation
  override fun removeBond(): Boolean {
    setBondState(BluetoothDevice.BOND_NONE)
    return true
  }
}
