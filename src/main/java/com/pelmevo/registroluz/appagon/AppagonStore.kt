/*
 * Keeps charger, BLE and voltage state in the appagon_background preferences, the same file
 * AppagonRuntime reads. Each event is appended to two JSON lists at once: the UI list, cleared by
 * acknowledgeUiEvents, and the pending list, cleared by removePending. BLE events are deduplicated
 * against a capped seen set and both lists, and acknowledged BLE sequences become ACK commands.
 * Writers are synchronized on the object because each one reads, changes and rewrites whole stored
 * JSON strings.
 */
package com.pelmevo.registroluz.appagon

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object AppagonStore {
  private const val PREFS = "appagon_background"
  private const val KEY_APP_ID = "app_id"
  private const val KEY_AUTO_DETECT = "auto_detect"
  private const val KEY_PENDING = "pending_events"
  private const val KEY_EVENTS = "events_for_ui"
  private const val KEY_LAST_EVENT = "last_event"
  private const val KEY_LAST_EVENT_AT = "last_event_at"
  private const val KEY_REMOTE_VERSION = "remote_version"
  private const val KEY_BATTERY_OPTIMIZATION_PROMPTED = "battery_optimization_prompted"

  private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  private fun isoTimestamp(now: Long): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
      timeZone = TimeZone.getTimeZone("UTC")
    }.format(Date(now))

  /**
   * A missing key reads as an empty list, and stored JSON that fails to parse also yields an empty
   * list, which the next write then overwrites.
   */
  private fun array(context: Context, key: String): JSONArray =
    try {
      JSONArray(prefs(context).getString(key, "[]") ?: "[]")
    } catch (_: Exception) {
      JSONArray()
    }

  /**
   * Entries are skipped when they are not objects, lack an id or timestamp, or carry an event
   * other than on or off. BLE fields are not carried into the result.
   */
  private fun asEvents(source: JSONArray): List<AppagonPowerEvent> = buildList {
    for (index in 0 until source.length()) {
      val item = source.optJSONObject(index) ?: continue
      val id = item.optString("id")
      val event = item.optString("event")
      val eventAt = item.optString("eventAt")
      if (id.isNotBlank() && (event == "on" || event == "off") && eventAt.isNotBlank()) {
        add(AppagonPowerEvent(id, event, eventAt))
      }
    }
  }

  @Synchronized
  fun configure(context: Context, appId: String, autoDetect: Boolean) {
    prefs(context).edit().apply {
      putString(KEY_APP_ID, appId)
      putBoolean(KEY_AUTO_DETECT, autoDetect)
      // Turning auto-detection off clears the prompted flag, so mayPromptForUnrestrictedBattery
      // can return true again once it is turned back on.
      if (!autoDetect) putBoolean(KEY_BATTERY_OPTIMIZATION_PROMPTED, false)
    }.apply()
  }

  fun isAutoDetectEnabled(context: Context): Boolean =
    AppagonRuntime.allowed(context) && prefs(context).getBoolean(KEY_AUTO_DETECT, false)

  fun isBleCaptureEnabled(context: Context): Boolean =
    prefs(context).getBoolean("ble_capture", false)

  fun appId(context: Context): String = prefs(context).getString(KEY_APP_ID, "") ?: ""

  @Synchronized
  fun addPowerEvent(context: Context, event: String) {
    val now = System.currentTimeMillis()
    val p = prefs(context)
    // Repeating the last recorded event within 5 s drops it. For example, on at 10 000 ms followed
    // by on at 13 000 ms is dropped, but off at 13 000 ms is kept. addBleEvent also updates the
    // last event.
    if (p.getString(KEY_LAST_EVENT, "") == event &&
      now - p.getLong(KEY_LAST_EVENT_AT, 0L) < 5_000L
    ) return

    val item = JSONObject()
      .put("id", "native-$now-${(0..999999).random()}")
      .put("event", event)
      .put("eventAt", isoTimestamp(now))
    val visible = array(context, KEY_EVENTS).apply { put(item) }
    val pending = array(context, KEY_PENDING).apply { put(item) }
    p.edit()
      .putString(KEY_EVENTS, visible.toString())
      .putString(KEY_PENDING, pending.toString())
      .putString(KEY_LAST_EVENT, event)
      .putLong(KEY_LAST_EVENT_AT, now)
      .apply()
  }

  /**
   * Returns true when nothing new was queued, because the timestamp was out of range or the event
   * was already seen, and false after queuing. In both true cases the boot and sequence are still
   * acknowledged.
   */
  @Synchronized
  fun addBleEvent(
    context: Context,
    event: String,
    sourceAt: Long,
    seq: String,
    address: String,
    boot: String,
  ): Boolean {
    if (sourceAt < 946_684_800_000L || sourceAt > 4_102_444_800_000L) {
      rememberBleAcknowledgement(context, boot, seq)
      return true
    }
    val p = prefs(context)
    val now = System.currentTimeMillis()
    // With a sequence, the identity is address, boot and sequence only, so address A, boot 3, seq
    // 12 gives A|3|12. Without a sequence, the legacy form adds the timestamp and event to keep
    // distinct readings apart.
    val identity = if (seq.isNotBlank()) "$address|$boot|$seq"
    else "$address|$boot|legacy|$sourceAt|$event"
    val fullKey = "$address|$boot|$seq|$sourceAt|$event"
    val recent = (p.getStringSet("ble_seen", emptySet()) ?: emptySet()).toMutableSet()
    // A repeat is caught either in the seen set or in either queued list, so an identity trimmed
    // from the set still matches while it stays queued.
    if (recent.contains(identity) ||
      queuedContains(context, identity, seq, boot, event, address, KEY_EVENTS) ||
      queuedContains(context, identity, seq, boot, event, address, KEY_PENDING)
    ) {
      rememberBleAcknowledgement(context, boot, seq)
      if (recent.add(identity)) {
        // The seen set is capped at 200 by removing its first element in iteration order.
        while (recent.size > 200) recent.remove(recent.first())
        p.edit().putStringSet("ble_seen", recent).apply()
      }
      return true
    }
    recent.add(identity)
    while (recent.size > 200) recent.remove(recent.first())
    // Colons are stripped from the address to form the per-device counter key. The counter is read
    // with a default of 0 and is not changed here.
    val sessionKey = "ble_session_${address.replace(":", "")}"
    val sequence = p.getInt(sessionKey, 0)
    // eventAt comes from sourceAt, while last_event_at below records the phone's current time.
    val item = JSONObject()
      .put("id", "ble-$address-$sequence-${fullKey.hashCode()}")
      .put("event", event)
      .put("eventAt", isoTimestamp(sourceAt))
      .put("bleBoot", boot)
      .put("bleSeq", seq)
      .put("bleAddress", address)
      .put("bleIdentity", identity)
    p.edit()
      .putString(KEY_EVENTS, array(context, KEY_EVENTS).put(item).toString())
      .putString(KEY_PENDING, array(context, KEY_PENDING).put(item).toString())
      .putString(KEY_LAST_EVENT, event)
      .putLong(KEY_LAST_EVENT_AT, now)
      .putStringSet("ble_seen", recent)
      .apply()
    // A newly queued event is not acknowledged here; acknowledgeUiEvents does that when the UI
    // acknowledges it.
    return false
  }

  private fun queuedContains(
    context: Context,
    exactIdentity: String,
    seq: String,
    boot: String,
    event: String,
    address: String,
    key: String,
  ): Boolean {
    val source = array(context, key)
    repeat(source.length()) { index ->
      val item = source.optJSONObject(index) ?: return@repeat
      // A blank seq disables the fallback below, so legacy events match only by exact identity.
      if (item.optString("bleIdentity") == exactIdentity) return true
      // Coincidencia alternativa: mismo boot, secuencia, tipo de evento y dispositivo
      // (el id debe empezar por "ble-<dirección>-").
      if (seq.isNotBlank() &&
        item.optString("bleBoot") == boot &&
        item.optString("bleSeq") == seq &&
        item.optString("event") == event &&
        item.optString("id").startsWith("ble-$address-")
      ) return true
    }
    return false
  }

  @Synchronized
  fun addVoltage(context: Context, voltage: Double, at: Long) {
    if (!voltage.isFinite()) return
    val p = prefs(context)
    val last = p.getFloat("ble_last_voltage", Float.NaN).toDouble()
    // A reading within 0.05 of the last stored one is dropped, and the reference moves only when a
    // reading is kept. So 12.30, 12.34, 12.38 stores 12.30 and 12.38.
    if (last.isFinite() && kotlin.math.abs(voltage - last) < 0.05) return
    val buffer = try { JSONArray(p.getString("ble_voltages", "[]")) } catch (_: Exception) { JSONArray() }
    buffer.put(
      JSONObject()
        .put("id", "ble-voltage-${System.currentTimeMillis()}-${buffer.length()}")
        .put("voltage", voltage)
        .put("timestamp", at),
    )
    // Se conservan solo las 100 lecturas más recientes.
    while (buffer.length() > 100) buffer.remove(0)
    p.edit()
      .putString("ble_voltages", buffer.toString())
      .putFloat("ble_last_voltage", voltage.toFloat())
      .apply()
  }

  /**
   * Reads the buffer without removing anything. Entries leave only through acknowledgeVoltages or
   * the 100-entry cap.
   */
  @Synchronized
  fun drainVoltages(context: Context): JSONArray = try {
    JSONArray(prefs(context).getString("ble_voltages", "[]"))
  } catch (_: Exception) {
    JSONArray()
  }

  @Synchronized
  @Throws(JSONException::class)
  fun acknowledgeVoltages(context: Context, ids: Set<String>) {
    val source = drainVoltages(context)
    val remaining = JSONArray()
    for (i in 0 until source.length()) {
      val item = source.optJSONObject(i)
      // Entries that are not objects have a null id and are always kept.
      if (item?.optString("id") !in ids) remaining.put(source.get(i))
    }
    prefs(context).edit().putString("ble_voltages", remaining.toString()).apply()
  }

  fun uiEvents(context: Context): List<AppagonPowerEvent> = asEvents(array(context, KEY_EVENTS))

  @Synchronized
  fun acknowledgeUiEvents(context: Context, ids: Set<String>) {
    // The first pass records ACK commands for the BLE items being acknowledged, before they leave
    // the list. The second pass rebuilds the list without them and also drops entries that are not
    // objects.
    val events = array(context, KEY_EVENTS)
    for (index in 0 until events.length()) {
      val item = events.optJSONObject(index) ?: continue
      if (item.optString("id") !in ids) continue
      val boot = item.optString("bleBoot")
      val seq = item.optString("bleSeq")
      if (boot.isNotBlank() && seq.isNotBlank()) rememberBleAcknowledgement(context, boot, seq)
    }
    val array = JSONArray()
    repeat(events.length()) { index ->
      val item = events.optJSONObject(index) ?: return@repeat
      if (item.optString("id") !in ids) array.put(item)
    }
    prefs(context).edit().putString(KEY_EVENTS, array.toString()).apply()
  }

  fun pendingBleAcknowledgements(context: Context): Set<String> =
    prefs(context).getStringSet("ble_ack_commands", emptySet()) ?: emptySet()

  @Synchronized
  private fun rememberBleAcknowledgement(context: Context, boot: String, seq: String) {
    val numeric = seq.toLongOrNull() ?: return
    if (boot.isBlank()) return
    val prefix = "ACK:$boot:"
    val commands = pendingBleAcknowledgements(context).toMutableSet()
    // At most one command is kept per boot, holding the highest sequence. With ACK:b:7 stored, seq
    // 5 changes nothing, and seq 9 replaces it with ACK:b:9.
    val existing = commands.filter { it.startsWith(prefix) }
    if (existing.any { command ->
        command.removePrefix(prefix).toLongOrNull()?.let { it >= numeric } == true
      }) {
      return
    }
    commands.removeAll(existing.toSet())
    commands.add("$prefix$numeric")
    // Tope de comandos ACK pendientes; se descartan los más antiguos.
    while (commands.size > 32) commands.remove(commands.first())
    prefs(context).edit().putStringSet("ble_ack_commands", commands).apply()
  }

  fun pendingEvents(context: Context): List<AppagonPowerEvent> = asEvents(array(context, KEY_PENDING))

  @Synchronized
  @Throws(JSONException::class)
  fun removePending(context: Context, ids: Set<String>) {
    // Rebuilding from pendingEvents keeps only id, event and eventAt, so surviving BLE entries
    // lose their BLE fields and queuedContains can no longer match them in this list.
    val array = JSONArray()
    pendingEvents(context).filterNot { it.id in ids }.forEach { item ->
      array.put(
        JSONObject()
          .put("id", item.id)
          .put("event", item.event)
          .put("eventAt", item.eventAt),
      )
    }
    prefs(context).edit().putString(KEY_PENDING, array.toString()).apply()
  }

  fun hasPending(context: Context): Boolean = pendingEvents(context).isNotEmpty()

  fun saveRemoteVersion(context: Context, version: String) {
    // Only strings of three dot-separated numeric parts are stored; anything else leaves the
    // previous value in place.
    if (Regex("^\\d+\\.\\d+\\.\\d+$").matches(version)) {
      prefs(context).edit().putString(KEY_REMOTE_VERSION, version).apply()
    }
  }

  fun remoteVersion(context: Context): String? = prefs(context).getString(KEY_REMOTE_VERSION, null)

  /**
   * Returns true at most once until configure turns auto-detection off, and it sets the flag while
   * returning true, so the caller gets one chance to prompt.
   */
  fun mayPromptForUnrestrictedBattery(context: Context): Boolean {
    val prefs = prefs(context)
    if (!isAutoDetectEnabled(context)) return false
    if (prefs.getBoolean(KEY_BATTERY_OPTIMIZATION_PROMPTED, false)) return false
    prefs.edit().putBoolean(KEY_BATTERY_OPTIMIZATION_PROMPTED, true).apply()
    return true
  }
}
