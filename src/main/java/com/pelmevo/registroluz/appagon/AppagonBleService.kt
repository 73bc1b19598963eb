/*
 * Runs the Bluetooth side as a foreground service: one AppagonSwitchPeer per enabled device profile,
 * one master link to the capture device (AppagonDevices.master) and the LE scan that fills
 * ble_devices. The master link stores each packet as reading_<channel>, feeds power and event
 * packets to AppagonAlerts, voltages and board events to AppagonStore, counts PONGs in
 * ble_pong_count and writes the pending ACK commands. The companion starts the service only while
 * AppagonRuntime.allowed, as AppagonPowerService.configure does; links and scan live on handler.
 */
package com.pelmevo.registroluz.appagon

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelUuid
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.util.ArrayDeque
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * The service's state (peers, master, scanCallback) is read and changed on handler. onStartCommand
 * runs on the main thread, the companion routes its calls through onService, and scan and link
 * callbacks are posted, so all of them run on that one looper.
 */
class AppagonBleService : Service() {
  /** Every link, scan and ping poll runs on this handler. */
  val handler = Handler(Looper.getMainLooper())
  /**
   * Keyed by each enabled profile's id; the companion's device methods look peers up with the
   * address string they are given.
   */
  private val peers = mutableMapOf<String, AppagonSwitchPeer>()
  /**
   * Null while AppagonDevices.master has no address, and between a close and the next refresh.
   */
  private var master: Master? = null
  /**
   * Non-null exactly while an LE scan runs; isScanning reads it from other threads without
   * posting.
   */
  private var scanCallback: ScanCallback? = null
  /**
   * Kept as one instance so that stopScan can cancel the pending automatic stop with
   * removeCallbacks.
   */
  private val stopScan = Runnable { stopScan() }

  /**
   * The same file that the companion's foreground writes ble_foreground into, and that Master
   * reads to choose its rate.
   */
  private fun prefs() = getSharedPreferences("appagon_background", Context.MODE_PRIVATE)

  private fun adapter() = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

  override fun onCreate() {
    super.onCreate()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getSystemService(NotificationManager::class.java).createNotificationChannel(
        NotificationChannel(CHANNEL_ID, "Conexión Bluetooth", NotificationManager.IMPORTANCE_LOW)
          .apply { setShowBadge(false) }
      )
    }
    // Called in onCreate, before any command is handled, because a service started with
    // startForegroundService must enter the foreground soon after it starts.
    startForeground(NOTIFICATION_ID, notification())
    // Published only after the service is in the foreground, so companion calls never reach a
    // service that is still starting.
    instance = this
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // As in AppagonPowerService, a service with no permission to run stops and is not recreated.
    if (!AppagonRuntime.allowed(this)) {
      stopSelf()
      return START_NOT_STICKY
    }
    // SEND_ACKS with no master link does nothing; the pending ACKs are sent when the link next
    // finishes its setup.
    when (intent?.action) {
      ACTION_SCAN -> scan()
      ACTION_SEND_ACKS -> master?.sendAcks()
      // REFRESH_DEVICES, and a sticky restart with a null intent.
      else -> refresh()
    }
    // On a sticky restart the system passes a null intent, which takes the refresh branch and
    // rebuilds every link from the stored profiles.
    return START_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onDestroy() {
    // The field is cleared only when it still points at this service, so a newer instance
    // published meanwhile stays reachable.
    if (instance === this) instance = null
    // The scan is stopped before the links are closed; each close cancels that link's pending
    // reconnect.
    stopScan()
    peers.values.forEach { it.close() }
    peers.clear()
    master?.close()
    master = null
    super.onDestroy()
  }

  private fun notification(): Notification {
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(this, CHANNEL_ID)
    } else {
      @Suppress("DEPRECATION") Notification.Builder(this)
    }
    builder
      .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
      .setContentTitle("APPagon")
      .setContentText("Conexión Bluetooth activa")
      .setOngoing(true)
    // A tap on the notification opens the app's launcher activity; with no launch intent the
    // notification has no content intent.
    packageManager.getLaunchIntentForPackage(packageName)?.let { launchIntent ->
      val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      builder.setContentIntent(PendingIntent.getActivity(this, 47004, launchIntent, flags))
    }
    return builder.build()
  }

  /** One connected peer per enabled profile, the others closed, and one master link. */
  private fun refresh() {
    // A profile whose enabled field is missing or not true counts as disabled.
    val enabled = AppagonDevices.profiles(this).filter { it.optBoolean("enabled") }
    val ids = enabled.map { it.optString("id") }.toSet()
    // The keys are copied by filter before removal, so the map is not changed while its key set is
    // being iterated.
    peers.keys.filter { it !in ids }.forEach { peers.remove(it)?.close() }
    enabled.forEach { profile ->
      val id = profile.optString("id")
      // An existing peer is reused and connect is called again on every refresh; a new one
      // defaults to BLE when the profile names no transport.
      peers.getOrPut(id) {
        AppagonSwitchPeer(this, id, handler.looper, profile.optString("transport", "BLE"))
      }.connect()
    }
    val address = AppagonDevices.master(this)
    val transport = prefs().getString("ble_transport", null) ?: "BLE"
    // A changed master address or transport closes the old link; for example, switching
    // ble_transport from BLE to CLASSIC drops the GATT link and opens an RFCOMM one on the same
    // address.
    master?.takeIf { it.address != address || it.transport != transport }?.let {
      it.close()
      master = null
    }
    if (address != null && master == null) master = Master(address, transport).also { it.connect() }
  }

  private fun visibility() {
    peers.values.forEach { it.appVisibilityChanged() }
    master?.rate()
  }

  /**
   * Bonded classic devices are recorded at once as CLASSIC and never compatible; an LE scan then
   * runs for SCAN_MS and records what it hears.
   */
  private fun scan() {
    val adapter = adapter()
    if (adapter == null || !adapter.isEnabled) return
    adapter.bondedDevices.orEmpty().filter { it.type == BluetoothDevice.DEVICE_TYPE_CLASSIC }
      .forEach { found(it.address, it.name, "CLASSIC", false) }
    val scanner = adapter.bluetoothLeScanner ?: return
    // Ends any scan still running, so only one callback is registered at a time.
    stopScan()
    val callback = object : ScanCallback() {
      override fun onScanResult(callbackType: Int, result: ScanResult) {
        // A device counts as compatible only when its advertisement lists SERVICE among its
        // service UUIDs.
        val compatible = result.scanRecord?.serviceUuids?.contains(ParcelUuid(SERVICE)) == true
        val name = result.scanRecord?.deviceName ?: result.device.name
        // found is posted so that the ble_devices writes happen on handler, in order, like the
        // service's other preference updates.
        handler.post { found(result.device.address, name, "BLE", compatible) }
      }

      override fun onScanFailed(errorCode: Int) {
        handler.post { stopScan() }
      }
    }
    scanCallback = callback
    scanner.startScan(callback)
    // Stops the scan after 12 s unless it has failed or been stopped earlier.
    handler.postDelayed(stopScan, SCAN_MS)
  }

  private fun stopScan() {
    handler.removeCallbacks(stopScan)
    // Safe to call with no scan running; the callback is cleared before stopping, so isScanning
    // reports false even when stopScan throws.
    val callback = scanCallback ?: return
    scanCallback = null
    try { adapter()?.bluetoothLeScanner?.stopScan(callback) } catch (_: Exception) {}
  }

  /** Replaces the device's entry in ble_devices; a compatible one is also cached by address. */
  private fun found(address: String, name: String?, transport: String, compatible: Boolean) {
    val prefs = prefs()
    // Entries are "address|name|transport" with one entry per address; for example, {"AA|old|BLE"}
    // plus found("AA", "new", "BLE") gives {"AA|new|BLE"}.
    val devices = prefs.getStringSet("ble_devices", emptySet()).orEmpty()
      .filterNot { it.startsWith("$address|") }.toSet() + "$address|${name.orEmpty()}|$transport"
    val edit = prefs.edit().putStringSet("ble_devices", devices)
    // Addresses are only ever added to the compatible set; nothing here removes them.
    if (compatible) {
      edit.putStringSet(
        "ble_compatible_addresses",
        prefs.getStringSet("ble_compatible_addresses", emptySet()).orEmpty() + address,
      )
    }
    edit.apply()
  }

  private fun ping(done: (Boolean) -> Unit) {
    // With no master link the answer is false at once, and nothing is written.
    val link = master ?: return done(false)
    // The PONG count before sending; receive raises it, which lets the poll tell a fresh reply
    // from an older one.
    val before = prefs().getLong("ble_pong_count", 0)
    val settled = AtomicBoolean(false)
    // Whichever of the timeout, a failed write or the poll settles first decides the answer; later
    // calls are ignored.
    val finish: (Boolean) -> Unit = { ok -> if (settled.compareAndSet(false, true)) done(ok) }
    // Runs on the daemon timer thread, not on handler: after 12 s without an answer, the ping
    // reports false.
    val timeout = timer.schedule({ finish(false) }, 12, TimeUnit.SECONDS)
    link.write("PING") { sent ->
      if (sent) handler.post(AppagonPingPoll(settled, this, before, timeout, finish))
      else {
        // The write failed, so the timeout is no longer needed and the failure is reported at
        // once.
        timeout.cancel(false)
        finish(false)
      }
    }
  }

  /**
   * The capture device's link: GATT characteristics 1 (power), 3 (pv), 4 (ac) and 7 (event), or
   * RFCOMM lines for a CLASSIC device, with the same numbering and commands as AppagonSwitchPeer.
   * GATT operations run one at a time; a lost callback or a dropped link reconnects with backoff.
   */
  private inner class Master(val address: String, val transport: String) : BluetoothGattCallback() {
    /**
     * Only one of gatt and socket is set, according to transport; both are null while the link is
     * down.
     */
    private var gatt: BluetoothGatt? = null
    private var socket: BluetoothSocket? = null
    /**
     * Set only once the RFCOMM socket has connected; while it is set, commands bypass the GATT
     * queue.
     */
    private var writer: BufferedWriter? = null
    /**
     * Each entry pairs an operation that starts a GATT request, returning false if it could not,
     * with the callback that receives its outcome.
     */
    private val queue = ArrayDeque<Pair<() -> Boolean, (Boolean) -> Unit>>()
    /**
     * The outcome callback of the request in flight; while it is set, next starts nothing.
     */
    private var current: ((Boolean) -> Unit)? = null
    private var ready = false
    /**
     * Set only by close and never reset, so a closed Master never reconnects; refresh builds a new
     * one instead.
     */
    private var closed = false
    /**
     * Exponent of the reconnect backoff; reset once a link becomes ready.
     */
    private var retries = 0
    private val timeout = Runnable { fail() }
    private val reconnect = Runnable { connect() }

    private fun status(value: String) = prefs().edit().putString("ble_status", value).apply()

    fun connect() {
      // A link already open or opening makes this a no-op, so repeated refreshes do not stack
      // connections.
      if (closed || gatt != null || socket != null) return
      status("connecting")
      try {
        val adapter = adapter()
        // With Bluetooth off, fail schedules the next attempt with backoff rather than giving up.
        if (adapter == null || !adapter.isEnabled) return fail()
        val device = adapter.getRemoteDevice(address)
        if (transport == "CLASSIC") return classic(device)
        // autoConnect is false, so the attempt is direct and a failure arrives through
        // onConnectionStateChange.
        gatt = device.connectGatt(this@AppagonBleService, false, this, BluetoothDevice.TRANSPORT_LE)
        if (gatt == null) fail()
      } catch (_: Exception) {
        fail()
      }
    }

    fun close() {
      // Set before fail, so fail skips the reconnect and the no_response status.
      closed = true
      handler.removeCallbacks(reconnect)
      try { gatt?.disconnect() } catch (_: Exception) {}
      fail()
      status("disconnected")
    }

    /**
     * Link state is cleared before the waiting callbacks run, so a callback that writes again
     * finds no link and fails at once instead of joining the queue.
     */
    private fun fail() {
      handler.removeCallbacks(timeout)
      val link = gatt
      val classic = socket
      gatt = null
      socket = null
      writer = null
      ready = false
      // The request in flight and every queued one are collected first, then each is told false.
      val waiting = listOfNotNull(current) + queue.map { it.second }
      current = null
      queue.clear()
      waiting.forEach { it(false) }
      try { link?.close() } catch (_: Exception) {}
      try { classic?.close() } catch (_: Exception) {}
      if (closed) return
      status("no_response")
      handler.removeCallbacks(reconnect)
      // 1, 2, 4 … 32 s, as AppagonSwitchPeer backs off.
      handler.postDelayed(reconnect, 1000L shl retries.coerceAtMost(5))
      retries++
    }

    private fun enqueue(start: () -> Boolean, done: (Boolean) -> Unit = {}) {
      queue.add(start to done)
      next()
    }

    private fun next() {
      // GATT requests run one at a time: the next one starts only when the current one has
      // finished.
      if (current != null || closed || gatt == null) return
      val op = queue.pollFirst()
      if (op == null) {
        // The setup queued on discovery has drained.
        if (!ready && characteristic(6) != null) {
          ready = true
          retries = 0
          status("connected")
        }
        return
      }
      current = op.second
      // A request with no answer within 8 s calls fail, which drops the link and reconnects.
      handler.postDelayed(timeout, 8000)
      // A request that could not start, or that threw, completes as a failure and the queue moves
      // on.
      if (!(try { op.first() } catch (_: Exception) { false })) finish(false)
    }

    private fun finish(ok: Boolean) {
      handler.removeCallbacks(timeout)
      // A callback arriving after a timeout or a fail finds no request in flight and is ignored.
      val done = current ?: return
      current = null
      done(ok)
      next()
    }

    private fun characteristic(n: Int) = gatt?.getService(SERVICE)?.getCharacteristic(uuid(n))

    @Suppress("DEPRECATION")
    private fun writeCharacteristic(n: Int, text: String): Boolean {
      val c = characteristic(n) ?: return false
      c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
      // Kotlin's toByteArray encodes in UTF-8.
      c.value = text.toByteArray()
      return gatt?.writeCharacteristic(c) == true
    }

    @Suppress("DEPRECATION")
    private fun subscribe(n: Int): Boolean {
      val c = characteristic(n) ?: return false
      val g = gatt ?: return false
      val descriptor = c.getDescriptor(CONFIG) ?: return false
      // Notifications are enabled locally first; the request completes when onDescriptorWrite
      // reports the descriptor write.
      if (!g.setCharacteristicNotification(c, true)) return false
      descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
      return g.writeDescriptor(descriptor)
    }

    /** Writes a command (characteristic 6, or a line on CLASSIC); done reports whether it went out. */
    fun write(text: String, done: (Boolean) -> Unit) {
      // A classic write is synchronous, so done runs before this returns.
      if (writer != null) return done(classicWrite(text))
      if (gatt == null) return done(false)
      enqueue({ writeCharacteristic(6, text) }, done)
    }

    /**
     * The app counts as visible when ble_foreground has never been written.
     */
    fun rate() = write(
      if (prefs().getBoolean("ble_foreground", true)) "RATE:FAST" else "RATE:SLOW"
    ) {}

    private fun clock() {
      // Offset in minutes east of UTC, e.g. UTC+2 gives "TZ:120" and UTC-3:30 gives "TZ:-210".
      val zone = "TZ:${TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000}"
      if (writer != null) {
        classicWrite("TIME:${System.currentTimeMillis()}")
        classicWrite(zone)
        return
      }
      // Over GATT the time in milliseconds goes to characteristic 2 and the zone to characteristic
      // 6; over RFCOMM both are plain lines.
      enqueue({ writeCharacteristic(2, System.currentTimeMillis().toString()) })
      write(zone) {}
    }

    /** Each pending ACK leaves ble_ack_commands once it has been written. */
    fun sendAcks() {
      val context = this@AppagonBleService
      // Every pending command is written, including one still in flight from an earlier call, so a
      // command can be sent more than once.
      AppagonStore.pendingBleAcknowledgements(context).forEach { command ->
        write(command) { sent ->
          if (sent) synchronized(AppagonStore) {
            prefs().edit().putStringSet(
              "ble_ack_commands",
              AppagonStore.pendingBleAcknowledgements(context) - command,
            ).apply()
          }
        }
      }
    }

    private fun post(g: BluetoothGatt, block: () -> Unit) {
      // Callbacks from a GATT object that has been replaced, or that arrive after close, are
      // dropped.
      handler.post { if (!closed && gatt === g) block() }
    }

    override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = post(g) {
      if (status != BluetoothGatt.GATT_SUCCESS || newState != BluetoothProfile.STATE_CONNECTED) fail()
      else if (!g.discoverServices()) fail()
    }

    override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = post(g) {
      if (status != BluetoothGatt.GATT_SUCCESS || g.getService(SERVICE) == null) return@post fail()
      status("syncing")
      // Queued in this order: the four subscriptions, then the clock, rate and ACK writes; the
      // link becomes ready when all of them have drained.
      listOf(1, 3, 4, 7).forEach { n -> enqueue({ subscribe(n) }) }
      clock()
      rate()
      sendAcks()
    }

    override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
      post(g) { finish(status == BluetoothGatt.GATT_SUCCESS) }

    override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) =
      post(g) { finish(status == BluetoothGatt.GATT_SUCCESS) }

    @Deprecated("Before Android 13")
    @Suppress("DEPRECATION")
    override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
      // The bytes are copied at once, since the characteristic object can take a newer value
      // before the posted block runs.
      val value = c.value?.copyOf() ?: return
      post(g) { receive(channel(c.uuid) ?: return@post, String(value)) }
    }

    override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) =
      post(g) { receive(channel(c.uuid) ?: return@post, String(value)) }

    /**
     * Maps a characteristic UUID to its channel name, e.g. uuid(3) to "pv"; any other
     * characteristic gives null and is ignored.
     */
    private fun channel(id: UUID) = mapOf(1 to "power", 3 to "pv", 4 to "ac", 7 to "event")
      .entries.firstOrNull { uuid(it.key) == id }?.value

    private fun receive(channel: String, text: String) {
      val context = this@AppagonBleService
      val prefs = prefs()
      val packet = try { JSONObject(text) } catch (_: Exception) { null }
      // A PONG, as plain text or as JSON with type PONG, is only counted; it is not stored as a
      // reading.
      if (text.trim().equals("PONG", true) || packet?.optString("type").equals("PONG", true)) {
        prefs.edit().putLong("ble_pong_count", prefs.getLong("ble_pong_count", 0) + 1).apply()
        return
      }
      // Text that is not a JSON object is dropped after the PONG check.
      packet ?: return
      // Only the latest packet of each channel is kept.
      prefs.edit().putString("reading_$channel", packet.toString()).apply()
      AppagonAlerts.receive(context, channel, packet)
      if (channel == "power") {
        // The first of these keys whose value reads as a number wins; {"battery": 12.6} gives
        // 12.6, while an empty or missing value falls through to the next key.
        listOf("batteryVoltage", "battery", "batvolts")
          .firstNotNullOfOrNull { packet.optString(it).toDoubleOrNull() }
          ?.let { AppagonStore.addVoltage(context, it, System.currentTimeMillis()) }
      }
      if (channel == "event") {
        // Event packets other than AC_ON and AC_OFF end here: they are stored and passed to
        // AppagonAlerts, but not recorded in AppagonStore.
        val event = when (packet.optString("event")) { "AC_ON" -> "on"; "AC_OFF" -> "off"; else -> return }
        // A repeat or an out-of-range time is acknowledged at once.
        if (AppagonStore.addBleEvent(
            context, event, packet.optLong("time"), packet.optString("seq"), address, packet.optString("boot"),
          )) sendAcks()
      }
    }

    private fun classicWrite(text: String): Boolean {
      val out = writer ?: return false
      return try {
        // Each command is one newline-terminated line, flushed at once; the lock keeps lines from
        // interleaving.
        synchronized(out) { out.write(text); out.newLine(); out.flush() }
        true
      } catch (_: Exception) { false }
    }

    private fun classic(device: BluetoothDevice) {
      val link = device.createRfcommSocketToServiceRecord(SERIAL)
      // The socket is set before the thread starts, so connect sees a link in progress and fail
      // can close it while it is still connecting.
      socket = link
      // The blocking connect and the reads run on their own thread; everything that touches the
      // link's state is posted to handler.
      Thread {
        try {
          link.connect()
          val out = BufferedWriter(OutputStreamWriter(link.outputStream, "UTF-8"))
          handler.post {
            // If fail or close ran while the socket was connecting, this link is stale and is left
            // alone.
            if (socket !== link) return@post
            writer = out
            ready = true
            retries = 0
            status("connected")
            clock()
            rate()
            sendAcks()
          }
          val input = link.inputStream.bufferedReader()
          while (true) {
            val line = input.readLine() ?: break
            val packet = try { JSONObject(line) } catch (_: Exception) { null }
            // As AppagonSwitchPeer reads lines: a model report without battery fields is device info.
            val channel = when {
              packet?.has("event") == true -> "event"
              packet?.has("modelo") == true && !packet.has("batvolts") && !packet.has("battery") -> "device"
              else -> "power"
            }
            // The raw line is passed on; receive drops it if it is not JSON.
            handler.post { if (socket === link) receive(channel, line) }
          }
        } catch (_: Exception) {
        } finally {
          // Reached at end of stream or on any error; fail runs only if this socket is still the
          // current link.
          try { link.close() } catch (_: Exception) {}
          handler.post { if (socket === link) fail() }
        }
      }.apply { name = "APPagon-master" }.start()
    }
  }

  companion object {
    private const val NOTIFICATION_ID = 47002
    private const val CHANNEL_ID = "appagon_bluetooth"
    private const val ACTION_REFRESH = "appagon.REFRESH_DEVICES"
    private const val ACTION_SCAN = "appagon.SCAN"
    private const val ACTION_SEND_ACKS = "appagon.SEND_ACKS"
    private const val SCAN_MS = 12_000L
    /**
     * uuid(0) equals SERVICE; uuid(n) places n in two digits, e.g. uuid(7) is b9431007-….
     */
    private val SERVICE = UUID.fromString("b9431000-2c36-4f23-a98d-cbdb01a45e71")
    /**
     * The standard Client Characteristic Configuration descriptor.
     */
    private val CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    /**
     * The standard Serial Port Profile UUID used for RFCOMM.
     */
    private val SERIAL = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
    /**
     * Used only for ping timeouts; the thread is a daemon so it does not keep the process alive.
     */
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "APPagon-ping").apply { isDaemon = true } }

    /**
     * Volatile because the companion reads it from threads other than the service's own.
     */
    @Volatile private var instance: AppagonBleService? = null

    private fun uuid(n: Int) = UUID.fromString("b94310%02d-2c36-4f23-a98d-cbdb01a45e71".format(n))

    fun start(context: Context, action: String) {
      if (!AppagonRuntime.allowed(context)) return
      val intent = Intent(context, AppagonBleService::class.java).setAction(action)
      // From Android O a background start must use startForegroundService, which the service
      // answers by calling startForeground in onCreate.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
      else context.startService(intent)
    }

    fun stop(context: Context) {
      context.stopService(Intent(context, AppagonBleService::class.java))
    }

    /**
     * Saves whether the app is visible. While AppagonRuntime allows it, the running links switch
     * rate (a stopped service with enabled devices is started again); otherwise the service stops.
     */
    fun foreground(context: Context, visible: Boolean) {
      context.getSharedPreferences("appagon_background", Context.MODE_PRIVATE)
        .edit().putBoolean("ble_foreground", visible).apply()
      // Losing permission stops the service even after the visibility has been saved.
      if (!AppagonRuntime.allowed(context)) return stop(context)
      val service = instance
      // With no running service, one is started only when some profile is enabled.
      if (service != null) service.handler.post { service.visibility() }
      else if (AppagonDevices.profiles(context).any { it.optBoolean("enabled") }) start(context, ACTION_REFRESH)
    }

    fun isScanning() = instance?.scanCallback != null

    /** Runs block on the running service's handler, or answers false when there is none. */
    private fun onService(done: (Boolean) -> Unit, block: AppagonBleService.() -> Unit) {
      val service = instance ?: return done(false)
      // instance is checked again on the handler, so a service destroyed between post and run
      // answers false instead of acting.
      service.handler.post { if (instance === service) service.block() else done(false) }
    }

    /**
     * Inside the block, ping resolves to the service's own ping, running on its handler.
     */
    fun ping(done: (Boolean) -> Unit) = onService(done) { ping(done) }

    fun command(command: String, done: (Boolean) -> Unit) =
      onService(done) { master?.write(command, done) ?: done(false) }

    fun devicePing(address: String, done: (Boolean) -> Unit) =
      onService(done) { peers[address]?.ping(done) ?: done(false) }

    fun deviceCommand(address: String, command: String, done: (Boolean) -> Unit) =
      onService(done) { peers[address]?.send(command, done) ?: done(false) }

    fun provisionDevice(address: String, token: String, done: (Boolean) -> Unit) =
      onService(done) { peers[address]?.provision(token, done) ?: done(false) }

    /**
     * The callback gets null once the upload has started, or an error message when it could not
     * start.
     */
    fun startFirmware(address: String, token: String, done: (String?) -> Unit) =
      onService({ done("Bluetooth no está activo") }) {
        val peer = peers[address] ?: return@onService done("Dispositivo no conectado")
        try {
          // Three bytes of each ATT payload go to the header, so an MTU of 247 leaves 244 bytes
          // per firmware packet.
          AppagonFirmware.upload(this, address, token, handler, peer.firmwareMtu - 3, peer::firmwarePacket)
          done(null)
        } catch (error: Exception) {
          done(error.message ?: "No se pudo iniciar la actualización")
        }
      }
  }
}
