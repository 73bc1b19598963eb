/*
 * Keeps one link to a remote Bluetooth device, over BLE GATT or, when transport is "CLASSIC", over
 * an RFCOMM serial socket. It reports connection states and readings to AppagonDevices. On BLE
 * every request is a queued Op: enqueue starts it through next(), the GATT callbacks hop onto the
 * handler's looper and call completed(), and complete() starts the following op, marking the peer
 * ready once the queue drains. A timeout or a required failure goes to fail(), which drops the
 * link and schedules connect() again with exponential backoff. The classic path runs a reader
 * thread that posts each line to the same looper, and the monitor runnable polls for status on
 * both transports.
 */
package com.pelmevo.registroluz.appagon

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.ArrayDeque
import java.util.TimeZone
import java.util.UUID
import org.json.JSONObject

/**
 * Any transport value other than "CLASSIC" uses BLE. Public methods are expected to run on the
 * looper passed in, because the queue and flags are not synchronized.
 */
class AppagonSwitchPeer(
    private val context: Context,
    val address: String,
    looper: Looper,
    private val transport: String = "BLE"
) {
    /**
     * One queued GATT request. kind and uuid must match the callback that completed() receives.
     * run returns whether Android accepted the request. A failed required op triggers fail(),
     * which reconnects; other ops only pass false to done.
     */
    private data class Op(
        val kind: String,
        val uuid: UUID?,
        val required: Boolean,
        val run: () -> Boolean,
        val done: ((Boolean) -> Unit)?
    )

    /**
     * Every callback, timeout and queue step runs on this handler, which serializes access to the
     * mutable fields below.
     */
    private val handler = Handler(looper)
    private val serviceUuid = UUID.fromString("b9431000-2c36-4f23-a98d-cbdb01a45e71")
    private val queue = ArrayDeque<Op>()
    /**
     * Holds one partial buffer per characteristic while a fragmented payload is between its start
     * and end markers.
     */
    private val fragments = mutableMapOf<UUID, ByteArrayOutputStream>()
    /**
     * The op waiting for its callback. next() starts another op only while this is null.
     */
    private var active: Op? = null
    private var gatt: BluetoothGatt? = null
    /**
     * Set when the post-connect queue drains (BLE) or when the serial socket connects. It gates
     * the public calls.
     */
    private var ready = false
    /**
     * Exponent for reconnect backoff. It is reset to 0 on each successful connection.
     */
    private var retries = 0
    private var pendingPing: ((Boolean) -> Unit)? = null
    private var provisionReadStatus: String? = null
    /**
     * Volatile because the classic reader thread also checks it.
     */
    @Volatile private var stopped = false
    /**
     * Stays 0 while no bonding attempt is running; otherwise it holds the elapsedRealtime of the
     * first createBond.
     */
    private var pairingSince = 0L
    /**
     * The monitor skips polling until this time, so calibration commands are not interleaved with
     * status polls.
     */
    private var calibrationUntil = 0L
    private var lastRate: String? = null
    /**
     * The reader thread compares this field by identity to detect whether its socket has been
     * superseded.
     */
    @Volatile private var classic: BluetoothSocket? = null
    private var writer: BufferedWriter? = null
    /**
     * Reset to 23 on each connect and replaced only by a successful MTU exchange.
     */
    var firmwareMtu = 23
        private set

    /**
     * Armed for 8 s around each active op; if it fires, the link is treated as dead.
     */
    private val timeout = Runnable { fail() }
    private val reconnect = Runnable { connect() }
    private val bondRetry = Runnable { connect() }
    /**
     * Reports false to a ping that got no PONG within 12 s.
     */
    private val pingTimeout = Runnable {
        pendingPing?.invoke(false)
        pendingPing = null
    }

    /**
     * Substitutes n as the last digit of the first group, so uuid(6) gives b9431006-…; 10 is
     * spelled out because it needs two digits, giving b9431010-….
     */
    private fun uuid(n: Int) =
        if (n == 10) UUID.fromString("b9431010-2c36-4f23-a98d-cbdb01a45e71")
        else UUID.fromString("b943100$n-2c36-4f23-a98d-cbdb01a45e71")

    /**
     * Writes a packet to characteristic 9, then reads it back until the reply text before ':'
     * equals the packet's sequence number. The sequence is little-endian in bytes 1 and 2:
     * bytes[1]=0x34, bytes[2]=0x12 gives 4660, matched by a reply "4660:…". At least three bytes
     * are required.
     */
    fun firmwarePacket(bytes: ByteArray, done: (ByteArray?) -> Unit) {
        val g = gatt
        val c = characteristic(9)
        // Refused with null on serial links and before setup has finished.
        if (g == null || c == null || !ready || classic != null) return done(null)
        var attempts = 0
        val sequence = (bytes[1].toInt() and 255) or ((bytes[2].toInt() and 255) shl 8)
        // Reads the reply characteristic until it acknowledges this packet's sequence number
        lateinit var poll: () -> Unit
        poll = {
            enqueue(Op("read", c.uuid, false, {
                // Cleared before each read so the comparison only sees what this read returned.
                firmwareReply = ByteArray(0)
                g.readCharacteristic(c)
            }) { ok ->
                if (!ok) done(null)
                else if (String(firmwareReply, Charsets.US_ASCII)
                        .substringBefore(":").toIntOrNull() == sequence) done(firmwareReply)
                else if (++attempts >= 100) done(null)
                else handler.postDelayed({ poll() }, 20)
            })
        }
        enqueue(Op("write", c.uuid, false, {
            c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            c.value = bytes
            g.writeCharacteristic(c)
        }) { ok -> if (ok) poll() else done(null) })
    }

    private var firmwareReply = ByteArray(0)

    /**
     * Forwards a connection-state string for this address.
     */
    private fun state(value: String) = AppagonDevices.state(context, address, value)

    /**
     * An urgent op goes to the front of the queue but never interrupts the op already active.
     */
    private fun enqueue(op: Op, urgent: Boolean = false) {
        if (urgent) queue.addFirst(op) else queue.add(op)
        next()
    }

    /**
     * A run that returns false or throws counts as an immediate failure: a required op calls
     * fail(), any other completes with false so the queue keeps moving.
     */
    private fun next() {
        if (active != null || queue.isEmpty() || stopped) return
        active = queue.removeFirst()
        handler.postDelayed(timeout, 8000)
        val ok = try { requireNotNull(active).run() } catch (_: Exception) { false }
        if (!ok) if (requireNotNull(active).required) fail() else complete(false)
    }

    /**
     * active is cleared before done runs, so done may enqueue a follow-up that starts at once.
     * This is how provision and firmwarePacket chain their reads. Each time the queue becomes
     * idle, the peer is marked ready and "connected" is reported again.
     */
    private fun complete(ok: Boolean) {
        handler.removeCallbacks(timeout)
        val op = active
        active = null
        op?.done?.invoke(ok)
        next()
        if (queue.isEmpty() && active == null && !stopped && gatt != null) {
            ready = true
            retries = 0
            state("connected")
        }
    }

    /**
     * Every pending op, active or queued, gets done(false). Partial fragments are dropped and
     * ready is cleared.
     */
    private fun clear() {
        handler.removeCallbacks(timeout)
        val pending = mutableListOf<Op>()
        active?.let { pending.add(it) }
        active = null
        while (queue.isNotEmpty()) pending.add(queue.removeFirst())
        pending.forEach { it.done?.invoke(false) }
        fragments.clear()
        ready = false
    }

    /**
     * Permanent shutdown. stopped blocks next(), connect(), reconnect scheduling and callbacks.
     * gatt is nulled first so that late callbacks from the old connection fail the identity check
     * in post().
     */
    fun close() {
        stopped = true
        handler.removeCallbacks(reconnect)
        handler.removeCallbacks(pingTimeout)
        handler.removeCallbacks(bondRetry)
        handler.removeCallbacks(monitor)
        try { classic?.close() } catch (_: Exception) {}
        classic = null
        writer = null
        val current = gatt
        gatt = null
        clear()
        pendingPing?.invoke(false)
        pendingPing = null
        try { current?.disconnect(); current?.close() } catch (_: Exception) {}
        state("disconnected")
    }

    /**
     * Reconnect delay is 1000 << min(retries, 5): 1 s, 2 s, 4 s … up to 32 s from the sixth
     * failure on.
     */
    private fun fail() {
        val current = gatt
        gatt = null
        clear()
        try { current?.close() } catch (_: Exception) {}
        state("no_response")
        if (!stopped) {
            handler.removeCallbacks(reconnect)
            handler.postDelayed(reconnect, 1000L shl retries.coerceAtMost(5))
            retries++
        }
    }

    /**
     * Does nothing while a link exists or after close().
     */
    fun connect() {
        if (stopped || gatt != null || classic != null) return
        state("connecting")
        try {
            val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE)
                as BluetoothManager).adapter
            if (adapter == null || !adapter.isEnabled) return state("disconnected")
            firmwareMtu = 23
            adapter.cancelDiscovery()
            val device = adapter.getRemoteDevice(address)
            // Names matching the pattern, such as "app_ble 3" or "APP-BLE", skip bonding. Because
            // the pattern is anchored, "MyAPPBLE" does not match, so that device must be bonded
            // first.
            val advertisedName =
                Regex("^APP[- _]?BLE", RegexOption.IGNORE_CASE).containsMatchIn(device.name ?: "")
            if (!advertisedName && device.bondState != BluetoothDevice.BOND_BONDED) {
                state("pairing")
                // The first pass starts bonding, unless it is already running. Later passes come
                // from bondRetry every 500 ms until the device is bonded or 90 s have passed.
                if (pairingSince == 0L) {
                    pairingSince = SystemClock.elapsedRealtime()
                    if (device.bondState != BluetoothDevice.BOND_BONDING &&
                        !device.createBond()
                    ) {
                        pairingSince = 0L
                        return fail()
                    }
                }
                if (SystemClock.elapsedRealtime() - pairingSince > 90000L) {
                    pairingSince = 0L
                    return fail()
                }
                handler.removeCallbacks(bondRetry)
                handler.postDelayed(bondRetry, 500L)
                return
            }
            pairingSince = 0L
            // The serial transport also passes the bonding check above.
            if (transport == "CLASSIC") {
                connectClassic(device)
                return
            }
            // autoConnect is false, so this makes a direct connection attempt. A null result is
            // treated as a failure.
            gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
            if (gatt == null) fail()
        } catch (_: Exception) { fail() }
    }

    private val callback = object : BluetoothGattCallback() {
        // Runs on the looper and drops events that arrive after close() or that come from an older
        // BluetoothGatt instance.
        private fun post(source: BluetoothGatt, block: () -> Unit) {
            handler.post {
                if (!stopped && gatt === source) block()
            }
        }

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = post(g) {
            if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                fail()
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The MTU request is optional, so discovery still runs if it fails. Discovery is
                // required, and a missing service also counts as failure.
                enqueue(Op("mtu", null, false, { g.requestMtu(247) }, null))
                enqueue(Op("discover", null, true, { g.discoverServices() }, null))
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = post(g) {
            if (status == BluetoothGatt.GATT_SUCCESS) firmwareMtu = mtu
            completed("mtu", null, status == BluetoothGatt.GATT_SUCCESS)
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = post(g) {
            if (status != BluetoothGatt.GATT_SUCCESS || g.getService(serviceUuid) == null) {
                fail()
            } else {
                // The setup ops are queued while discover is still active, so they start when
                // completed() finishes it.
                initialize()
                completed("discover", null, true)
            }
        }

        override fun onDescriptorWrite(
            g: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int
        ) = post(g) {
            completed("descriptor", descriptor.characteristic.uuid, status == BluetoothGatt.GATT_SUCCESS)
        }

        override fun onCharacteristicWrite(
            g: BluetoothGatt,
            c: BluetoothGattCharacteristic,
            status: Int
        ) = post(g) { completed("write", c.uuid, status == BluetoothGatt.GATT_SUCCESS) }

        // The older and newer read callbacks route values the same way, so reads work on either
        // API level. Characteristic 10 feeds provision, 9 feeds firmwarePacket, and the rest go to
        // receive().
        @Suppress("DEPRECATION")
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) = post(g) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (c.uuid == uuid(10)) provisionReadStatus = String(c.value ?: ByteArray(0), Charsets.UTF_8)
                else if (c.uuid == uuid(9)) firmwareReply = c.value ?: ByteArray(0)
                else receive(c, c.value ?: ByteArray(0))
            }
            completed("read", c.uuid, status == BluetoothGatt.GATT_SUCCESS)
        }

        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) = post(g) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (c.uuid == uuid(10)) provisionReadStatus = String(value, Charsets.UTF_8)
                else if (c.uuid == uuid(9)) firmwareReply = value
                else receive(c, value)
            }
            completed("read", c.uuid, status == BluetoothGatt.GATT_SUCCESS)
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // The value is copied before posting because the shared characteristic object can be
            // overwritten by the next notification before the looper runs.
            c.value?.copyOf()?.let { post(g) { receive(c, it) } }
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) = post(g) {
            receive(c, value)
        }
    }

    /**
     * Ignores a callback that does not match the active op, such as one arriving after a timeout.
     * A null id matches any uuid, as used for mtu and discover.
     */
    private fun completed(kind: String, id: UUID?, ok: Boolean) {
        if (active?.kind != kind || (id != null && active?.uuid != id)) return
        if (!ok && active?.required == true) fail() else complete(ok)
    }

    private fun characteristic(n: Int) = gatt?.getService(serviceUuid)?.getCharacteristic(uuid(n))

    /**
     * Returns whether the write request was accepted, not whether it completed.
     */
    private fun write(n: Int, value: String): Boolean {
        val c = characteristic(n) ?: return false
        c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        c.value = value.toByteArray()
        return gatt?.writeCharacteristic(c) == true
    }

    /**
     * All text commands go to characteristic 6. The value is a lambda evaluated when the op runs,
     * so clock values reflect the send time rather than the enqueue time.
     */
    private fun command(
        value: () -> String,
        required: Boolean = false,
        done: ((Boolean) -> Unit)? = null,
        urgent: Boolean = false
    ) = enqueue(Op("write", uuid(6), required, { write(6, value()) }, done), urgent)

    /**
     * Enables notifications locally, then writes the standard client configuration descriptor.
     * Completion arrives through onDescriptorWrite.
     */
    private fun subscribe(n: Int): Boolean {
        val c = characteristic(n) ?: return false
        val g = gatt ?: return false
        val descriptor = c.getDescriptor(
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        ) ?: return false
        if (!g.setCharacteristicNotification(c, true)) return false
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        return g.writeDescriptor(descriptor)
    }

    fun syncClock() {
        if (ready && !stopped) clock()
    }

    /**
     * Resends the rate only when it changed. The monitor is rescheduled at 1 s in the foreground
     * or 45 s in the background.
     */
    fun appVisibilityChanged() {
        if (!ready || stopped) return
        val foreground = context.getSharedPreferences("appagon_background", Context.MODE_PRIVATE)
            .getBoolean("ble_foreground", true)
        val rate = if (foreground) "RATE:FAST" else "RATE:SLOW"
        if (lastRate != rate) {
            lastRate = rate
            send(rate) {}
        }
        handler.removeCallbacks(monitor)
        handler.postDelayed(monitor, if (foreground) 1000L else 45000L)
    }

    /**
     * The timezone is sent as an offset in minutes: UTC+2 gives 7200000 / 60000 = 120. On BLE the
     * epoch milliseconds go to characteristic 2 and TZ goes through characteristic 6.
     */
    private fun clock() {
        if (writer != null) {
            classicWrite("TIME:${System.currentTimeMillis()}")
            classicWrite("TZ:${TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000}")
            return
        }
        enqueue(Op("write", uuid(2), false,
            { write(2, System.currentTimeMillis().toString()) }, null)
        )
        command({ "TZ:${TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000}" })
    }

    /**
     * Queue order: MASTER:0, clock, rate, then a subscribe followed by an initial read for
     * characteristics 1, 3, 4, 5 and 8, then STATUS and CAL:STATUS. The monitor starts 1 s later.
     */
    private fun initialize() {
        state("syncing")
        command({ "MASTER:0" })
        clock()
        command({
            if (context.getSharedPreferences("appagon_background", Context.MODE_PRIVATE)
                    .getBoolean("ble_foreground", true)) "RATE:FAST" else "RATE:SLOW"
        })
        listOf(1, 3, 4, 5, 8).forEach { n ->
            enqueue(Op("descriptor", uuid(n), false, { subscribe(n) }, null))
            enqueue(Op("read", uuid(n), false, { characteristic(n)?.let { gatt?.readCharacteristic(it) } == true }, null))
        }
        command({ "STATUS" })
        command({ "CAL:STATUS" })
        handler.removeCallbacks(monitor)
        handler.postDelayed(monitor, 1000L)
    }

    /**
     * A CAL command other than CAL:STATUS pauses monitor polling for 15 s. On a serial link the
     * write is synchronous. On BLE the command jumps the queue and a read of characteristic 8 is
     * added at the end; completion reports only the write result.
     */
    fun send(value: String, completion: (Boolean) -> Unit) {
        if (value.startsWith("CAL:") && value != "CAL:STATUS")
            calibrationUntil = SystemClock.elapsedRealtime() + 15_000
        if (ready && writer != null && !stopped) return completion(classicWrite(value))
        if (!ready || stopped || gatt == null) return completion(false)
        command({ value }, urgent = true, done = completion)
        enqueue(Op("read", uuid(8), false,
            { characteristic(8)?.let { gatt?.readCharacteristic(it) } == true }, null)
        )
    }

    /**
     * Requires a bonded device that exposes characteristic 10. The token write jumps the queue; on
     * success a read of 10 is pushed to the front. Completion is true only if that read returns
     * exactly "stored".
     */
    fun provision(token: String, completion: (Boolean) -> Unit) {
        if (!ready || stopped || gatt?.device?.bondState != BluetoothDevice.BOND_BONDED ||
            characteristic(10) == null
        ) return completion(false)
        val readOp = Op("read", uuid(10), false,
            { characteristic(10)?.let { gatt?.readCharacteristic(it) } == true }) { ok ->
                completion(ok && provisionReadStatus == "stored")
                provisionReadStatus = null
            }
        enqueue(Op("write", uuid(10), false,
            { write(10, token) }) { ok ->
                if (!ok) completion(false)
                else {
                    provisionReadStatus = null
                    enqueue(readOp, true)
                }
            }, true
        )
    }

    /**
     * Only one ping may be outstanding. It is answered by a PONG from receive() or from the serial
     * reader, or reported false after 12 s. A write that cannot be sent reports false at once.
     */
    fun ping(completion: (Boolean) -> Unit) {
        if (pendingPing != null || !ready) return completion(false)
        pendingPing = completion
        handler.postDelayed(pingTimeout, 12000L)
        if (writer != null) {
            if (!classicWrite("PING")) {
                handler.removeCallbacks(pingTimeout)
                pendingPing = null
                completion(false)
            }
            return
        }
        command({ "PING" }, done = { sent ->
            if (!sent) {
                handler.removeCallbacks(pingTimeout)
                pendingPing?.invoke(false)
                pendingPing = null
            }
        }, urgent = true)
    }

    /**
     * Maps the notifying characteristic to a reading key; other characteristics are ignored.
     */
    private fun receive(c: BluetoothGattCharacteristic, bytes: ByteArray) {
        val key = when (c.uuid) {
            uuid(1) -> "power"
            uuid(3) -> "pv"
            uuid(4) -> "ac"
            uuid(5) -> "device"
            uuid(8) -> "switches"
            else -> return
        }
        // Fragmented payloads: '~' followed by S (start), C (continue) or E (end)
        val text = if (bytes.size >= 2 && bytes[0] == '~'.code.toByte() &&
            "SCE".contains(bytes[1].toInt().toChar())) {
            val marker = bytes[1].toInt().toChar()
            // A start marker replaces any old buffer. Continue or end markers without a preceding
            // start are dropped. Example: "~Sab", "~Ccd", "~Eef" yields "abcdef".
            if (marker == 'S') fragments[c.uuid] = ByteArrayOutputStream()
            val stream = fragments[c.uuid] ?: return
            // A payload over 64 KiB is discarded in full, not truncated.
            if (stream.size() + bytes.size - 2 > 65_536) { fragments.remove(c.uuid); return }
            stream.write(bytes, 2, bytes.size - 2)
            if (marker != 'E') return
            fragments.remove(c.uuid)
            stream.toString("UTF-8")
        } else String(bytes)
        // PONG is accepted both as plain text and as JSON with type PONG.
        if (text.trim().equals("PONG", true)) {
            AppagonDevices.pong(context, address)
            handler.removeCallbacks(pingTimeout)
            val waiting = pendingPing
            pendingPing = null
            waiting?.invoke(true)
            return
        }
        // Text that is not JSON is ignored. JSON is forwarded in compact form under the
        // characteristic's key.
        val reading = try { JSONObject(text) } catch (_: Exception) { return }
        if (reading.optString("type").equals("PONG", true)) {
            AppagonDevices.pong(context, address)
            handler.removeCallbacks(pingTimeout)
            val waiting = pendingPing
            pendingPing = null
            waiting?.invoke(true)
            return
        }
        AppagonDevices.reading(context, address, key, reading.toString())
    }

    /**
     * Each command is one newline-terminated line, flushed at once. An I/O error only returns
     * false; the reader thread ending is what tears the link down.
     */
    private fun classicWrite(command: String): Boolean {
        val out = writer ?: return false
        return try {
            synchronized(out) { out.write(command); out.newLine(); out.flush() }
            true
        } catch (_: Exception) { false }
    }

    /**
     * Uses the standard serial port profile UUID. socket.connect() blocks, so it runs on its own
     * thread.
     */
    private fun connectClassic(device: BluetoothDevice) {
        val socket = device.createRfcommSocketToServiceRecord(
            UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
        )
        classic = socket
        // If the socket is still not ready after 15 s, closing it makes connect() throw, and the
        // finally block then reports the loss.
        val timeout = Runnable { if (!ready && classic === socket) try { socket.close() } catch (_: Exception) {} }
        val severed = Runnable {
            if (classic === socket) {
                classic = null; writer = null; ready = false
                if (!stopped) fail()
            }
        }
        handler.postDelayed(timeout, 15_000L)
        Thread {
            try {
                socket.connect()
                val out = BufferedWriter(OutputStreamWriter(socket.outputStream, "UTF-8"))
                // The connection is only installed if this socket is still current and close() has
                // not been called.
                handler.post {
                    if (stopped || classic !== socket) return@post
                    writer = out; ready = true; retries = 0; state("syncing")
                    clock(); classicWrite("STATUS")
                    handler.removeCallbacks(monitor)
                    handler.postDelayed(monitor, 1000L)
                }
                val input = BufferedReader(InputStreamReader(socket.inputStream, "UTF-8"))
                // readLine returning null at end of stream ends the loop. Lines longer than 65,536
                // characters are skipped.
                while (!stopped && classic === socket) {
                    val line = input.readLine() ?: break
                    if (line.length > 65_536) continue
                    handler.post {
                        if (stopped || classic !== socket) return@post
                        if (line.trim().equals("PONG", true)) {
                            AppagonDevices.pong(context, address)
                            handler.removeCallbacks(pingTimeout)
                            val waiting = pendingPing
                            pendingPing = null
                            waiting?.invoke(true)
                            return@post
                        }
                        val reading = try { JSONObject(line) } catch (_: Exception) { null } ?: return@post
                        // Lines with event, seq or boot fields are dropped. {"modelo":"X"} is
                        // stored as "device", while {"modelo":"X","batvolts":12} is stored as
                        // "power".
                        if (reading.has("event") || reading.has("seq") ||
                            reading.has("boot")) return@post
                        val key = if (reading.has("modelo") && !reading.has("batvolts") &&
                            !reading.has("battery")) "device" else "power"
                        AppagonDevices.reading(context, address, key, reading.toString())
                        state("connected")
                    }
                }
            } catch (_: Exception) {
            } finally {
                // Always runs when the thread ends. severed acts only if this socket is still
                // current, and then calls fail() to schedule a reconnect.
                handler.removeCallbacks(timeout)
                try { socket.close() } catch (_: Exception) {}
                handler.post(severed)
            }
        }.apply { name = "APPagon-peer-${address.takeLast(5)}" }.start()
    }

    /**
     * While a firmware transfer is running, it only reschedules itself each second. Otherwise,
     * when the link is idle and calibration is not pending, it polls CAL:STATUS for devices whose
     * stored reading has calprotocol of 1 or more, and STATUS for the rest.
     */
    private val monitor = object : Runnable {
        override fun run() {
            if (stopped) return
            if (AppagonFirmware.transferring(address)) {
                handler.postDelayed(this, 1000L)
                return
            }
            if (ready && active == null && queue.isEmpty() &&
                SystemClock.elapsedRealtime() >= calibrationUntil) {
                val preferences = context.getSharedPreferences("appagon_background", Context.MODE_PRIVATE)
                val protocol = try {
                    // A missing or malformed stored reading gives protocol 0, so the plain STATUS
                    // poll is used.
                    JSONObject(preferences.getString(AppagonDevices.key(address, "device"), "{}") ?: "{}")
                } catch (_: Exception) { JSONObject() }.optInt("calprotocol")
                if (protocol >= 1) send("CAL:STATUS") {} else send("STATUS") {}
            }
            val foreground = context.getSharedPreferences("appagon_background", Context.MODE_PRIVATE)
                .getBoolean("ble_foreground", true)
            handler.postDelayed(this, if (foreground) 1000L else 45000L)
        }
    }
}
