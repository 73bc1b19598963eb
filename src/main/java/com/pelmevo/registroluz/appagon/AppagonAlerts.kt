/*
 * Turns battery and power packets into user alerts. configure and configureCurves validate their
 * inputs and store them in shared preferences. receive then reads those settings, derives a state
 * of charge through soc, and passes each condition to observe, which records its state and queues
 * an alert on a false-to-true change. After the conditions are stored, the queued alerts are
 * appended to a SQLite history and posted as notifications. secondaryLimit handles its own packet
 * type and skips repeats by id, both in memory and in the history. The public methods and the lazy
 * database setup all lock the same object monitor.
 */
package com.pelmevo.registroluz.appagon

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.Build
import android.util.Log
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Battery and power alerts: stores the settings, tracks condition transitions,
 * keeps an alert history and posts the notifications.
 */
object AppagonAlerts {
    /**
     * One preferences file holds the settings, the last condition states, the curves and the
     * stored battery, mode and amperage; receive also reads the "ble_capture" flag from it.
     */
    private const val PREFS = "appagon_background"
    private const val SETTINGS = "alert_settings"
    private const val CONDITIONS = "alert_conditions"
    private const val MODE = "alert_mode"
    private const val BATTERY = "alert_battery"
    private const val AMPERAGE = "alert_amperage"
    private const val CURVES = "alert_curves"
    private const val HISTORY_DATABASE = "appagon_alert_history.db"
    private const val HISTORY_TABLE = "alert_history"

    /**
     * Order matters: receive builds each notification request code as 48_000 plus the index here,
     * and configure seeds initial conditions only for these keys.
     */
    private val names = listOf(
        "lowBattery",
        "veryLowBattery",
        "fullBattery",
        "bluetoothBattery",
        "acDisconnected",
        "acConnected"
    )

    /**
     * Ids of secondary-limit alerts already handled in this process; they are lost on restart,
     * which is why secondaryLimit also checks the history table.
     */
    private val secondaryLimitSeen = mutableSetOf<String>()

    /**
     * Schema version 1. id is the primary key, so inserting an id that already exists fails.
     */
    private class AlertHistoryDatabase(context: Context) :
        SQLiteOpenHelper(context.applicationContext, HISTORY_DATABASE, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE $HISTORY_TABLE (" +
                    "id TEXT PRIMARY KEY NOT NULL, " +
                    "kind TEXT NOT NULL, " +
                    "title TEXT NOT NULL, " +
                    "body TEXT NOT NULL, " +
                    "timestamp INTEGER NOT NULL" +
                    ")"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    @Volatile
    private var historyDatabase: AlertHistoryDatabase? = null

    /**
     * Double-checked lazy creation: the volatile read skips the lock once the helper exists, and
     * the second check inside the lock stops two threads from each building one.
     */
    private fun historyDatabase(context: Context): AlertHistoryDatabase {
        historyDatabase?.let { return it }
        return synchronized(this) {
            historyDatabase
                ?: AlertHistoryDatabase(context).also { historyDatabase = it }
        }
    }

    data class HistoryRecord(
        val id: String,
        val kind: String,
        val title: String,
        val body: String,
        val timestamp: Long
    )

    /**
     * Rows come back in insertion (rowid) order, oldest first; the cursor column indices follow
     * the projection array.
     */
    @Synchronized
    fun readAlertHistory(context: Context): List<HistoryRecord> {
        return historyDatabase(context).readableDatabase.query(
            HISTORY_TABLE,
            arrayOf("id", "kind", "title", "body", "timestamp"),
            null,
            null,
            null,
            null,
            "rowid ASC"
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        HistoryRecord(
                            id = cursor.getString(0),
                            kind = cursor.getString(1),
                            title = cursor.getString(2),
                            body = cursor.getString(3),
                            timestamp = cursor.getLong(4)
                        )
                    )
                }
            }
        }
    }

    /**
     * Every row of the batch goes in within one transaction; if any insert throws, endTransaction
     * runs without success being set and the whole batch is rolled back.
     */
    @Synchronized
    private fun appendAlertHistory(context: Context, alerts: List<HistoryRecord>) {
        if (alerts.isEmpty()) return

        val db = historyDatabase(context).writableDatabase
        db.beginTransaction()
        try {
            alerts.forEach { alert ->
                val values = ContentValues().apply {
                    put("id", alert.id)
                    put("kind", alert.kind)
                    put("title", alert.title)
                    put("body", alert.body)
                    put("timestamp", alert.timestamp)
                }
                check(
                    db.insertOrThrow(
                        HISTORY_TABLE,
                        null,
                        values
                    ) != -1L
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Builds an explicit intent to the app's launch activity and throws IllegalStateException if
     * there is none. The per-alert data URI makes intents for different alerts distinct even when
     * they share a request code, and FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
     */
    private fun openAlertIntent(
        context: Context,
        alertId: String,
        requestCode: Int
    ): PendingIntent {
        val intent = checkNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName)) {
            "Could not find the APPagon launch activity."
        }
        val component = checkNotNull(intent.component) { "The APPagon launch activity is not explicit." }

        return PendingIntent.getActivity(
            context,
            requestCode,
            Intent(intent)
                .setComponent(component)
                .setAction(AppagonOpenedAlert.ACTION_OPEN_ALERT)
                .setData(Uri.parse("appagon-alert://$alertId"))
                .putExtra(AppagonOpenedAlert.EXTRA_ALERT_ID, alertId)
                .addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK
                ),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Checks that each of the four thresholds is an integer in 0..100 and that every enabled flag
     * is a boolean; getInt and getBoolean throw JSONException when a key is missing or of the
     * wrong type. The settings are stored again as JSON text.
     */
    @Synchronized
    fun configure(context: Context, settings: String, initialConditions: String) {
        val thresholds = JSONObject(settings)
        listOf("lowBattery", "veryLowBattery", "bluetoothBattery", "fullBattery").forEach {
            require(thresholds.getInt("${it}Threshold") in 0..100)
            thresholds.getBoolean("${it}Enabled")
        }
        thresholds.getBoolean("acDisconnectEnabled")
        thresholds.getBoolean("acConnectEnabled")

        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val edit = preferences.edit().putString(SETTINGS, thresholds.toString())
        // Initial conditions are only seeded once; stored conditions are kept.
        if (!preferences.contains(CONDITIONS)) {
            // Only keys listed in names are copied. A name left out stays unknown, so observe
            // raises no alert for it until it has been seen once.
            val source = JSONObject(initialConditions)
            edit.putString(
                CONDITIONS,
                JSONObject().also { initial ->
                    names.forEach { name ->
                        if (source.has(name)) initial.put(name, source.getBoolean(name))
                    }
                }.toString()
            )
        }

        // A single commit stores the settings together with the initial conditions.
        if (!edit.commit()) {
            throw IllegalStateException("No se pudieron guardar los ajustes de alertas.")
        }
    }

    /**
     * Each of battery, mode and amperage must be one of its fixed values, or require throws
     * IllegalArgumentException. soc falls back to these stored values when a packet lacks its own.
     */
    @Synchronized
    fun configureCurves(context: Context, curves: String, battery: String, mode: String, amperage: String) {
        val parsedCurves = JSONObject(curves)
        require(battery in listOf("12.8V", "25.6V", "48V", "51.2V"))
        require(mode in listOf("reposo", "carga", "descarga"))
        require(amperage in listOf("20A", "30A", "40A", "50A"))

        // A single commit stores the curves together with battery, mode and amperage.
        check(
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(CURVES, parsedCurves.toString())
                .putString(BATTERY, battery)
                .putString(MODE, mode)
                .putString(AMPERAGE, amperage)
                .commit()
        )
    }

    /**
     * Accepts JSON numbers or numeric strings and drops NaN and infinities; "12.5" gives 12.5,
     * while "abc" or a missing key gives null.
     */
    private fun number(jsonObject: JSONObject, name: String): Double? = when (val value = jsonObject.opt(name)) {
        is Number -> value.toDouble()
        is String -> value.toDoubleOrNull()
        else -> null
    }?.takeIf { it.isFinite() }

    /**
     * Maps true, 1, "1" and "true" to true, and their opposites to false; any other value, or a
     * missing key, gives null.
     */
    private fun boolean(jsonObject: JSONObject, name: String): Boolean? = when (jsonObject.opt(name)) {
        true, 1, "1", "true" -> true
        false, 0, "0", "false" -> false
        else -> null
    }

    /**
     * Returns a state of charge in 0..100, or null. Only "lite", "med" and "full" reports count. A
     * "full" report with a valid batsoc is used as is; otherwise the first voltage field found is
     * looked up in the stored calibration curves.
     */
    private fun soc(context: Context, packet: JSONObject): Double? {
        val report = packet.optString("reportetipo")
        if (report !in listOf("lite", "med", "full")) return null

        val reported = number(packet, "batsoc")
        if (report == "full" && reported != null && reported in 0.0..100.0) return reported

        val voltage = listOf("batteryVoltage", "battery", "batvolts").firstNotNullOfOrNull {
            number(
                packet,
                it
            )
        }
            ?: return null
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val calibration = try {
            JSONObject(preferences.getString(CURVES, null) ?: return null)
        } catch (_: Exception) {
            return null
        }

        // The 48V system is stored under the "48.0V" key in the curves.
        val system = packet.optString("battipo").let {
            when (it) {
                "48.0", "48.0V" -> "48V"
                "25.6" -> "25.6V"
                else -> it
            }
        }.takeIf { calibration.has(if (it == "48V") "48.0V" else it) }
            ?: preferences.getString(BATTERY, "12.8V") ?: "12.8V"

        val config = calibration.optJSONObject(if (system == "48V") "48.0V" else system) ?: return null
        // consumo2 counts as present when it is true or 1. For "med" and "full" reports, a present
        // consumo2 without a usable consumo2amps aborts; for "lite" reports current2 can then be
        // null, and current becomes null too.
        val hasCurrent2 = packet.optBoolean("consumo2", false) ||
            packet.optInt("consumo2", 0) == 1
        val current2 = if (hasCurrent2) number(packet, "consumo2amps") else 0.0
        if (report != "lite" && hasCurrent2 && current2 == null) return null
        // Battery current minus the secondary consumption.
        val current = number(packet, "batamps")?.let { value -> current2?.let { value - abs(it) } }
        // The sign of current picks the mode for measured reports, and a missing current counts as
        // "reposo"; "lite" reports use the stored mode.
        val mode = when {
            report == "med" || report == "full" -> {
                val value = current ?: 0.0
                when { value > 0.0 -> "carga"; value < 0.0 -> "descarga"; else -> "reposo" }
            }

            else -> preferences.getString(MODE, "reposo") ?: "reposo"
        }

        // Rounds the current's magnitude to the nearest 10 A and clamps it to 20..50. For example,
        // -34 → 3.4 → 3 → "30A", 7 → 10 → "20A", and 25 → 2.5 → 3 → "30A". A missing current gives
        // "20A".
        val scale = if (report == "med" || report == "full") {
            ((abs(current ?: 20.0) / 10.0).roundToInt() * 10).coerceIn(20, 50).toString() + "A"
        } else {
            preferences.getString(AMPERAGE, "20A") ?: "20A"
        }
        // "reposo" holds a single array, while the other modes hold one array per amperage key.
        val points = if (mode == "reposo") {
            config.optJSONArray("reposo")
        } else {
            config.optJSONObject(mode)?.optJSONArray(scale)
        } ?: return null

        // Points are sorted by voltage; voltages outside the curve clamp to its ends.
        val key = if (mode == "reposo") "voltaje_total" else "voltaje_medido"
        // Points missing the voltage key or soc are dropped; if none remain, the result is null.
        val curve = (0 until points.length()).mapNotNull { index ->
            val point = points.optJSONObject(index) ?: return@mapNotNull null
            val pointVoltage = number(point, key) ?: return@mapNotNull null
            val pointSoc = number(point, "soc") ?: return@mapNotNull null
            pointVoltage to pointSoc
        }.sortedBy { it.first }.takeIf { it.isNotEmpty() } ?: return null
        if (voltage <= curve.first().first) return curve.first().second.coerceIn(0.0, 100.0)
        if (voltage >= curve.last().first) return curve.last().second.coerceIn(0.0, 100.0)

        // Linear interpolation between the two neighbouring curve points.
        return curve.zipWithNext().firstNotNullOfOrNull { (low, high) ->
            val (lowVoltage, lowSoc) = low
            val (highVoltage, highSoc) = high
            if (voltage !in lowVoltage..highVoltage) return@firstNotNullOfOrNull null
            if (lowVoltage == highVoltage) {
                lowSoc
            } else {
                lowSoc + (voltage - lowVoltage) *
                        (highSoc - lowSoc) / (highVoltage - lowVoltage)
            }.coerceIn(0.0, 100.0)
        }
    }

    /**
     * The four c2 fields must be JSON numbers and protocol must be 1. boot must be 16 hex digits,
     * incident a whole number from 1 to UInt.MAX_VALUE, limit within 0.1..4.9 and amps not
     * negative; any other packet is silently ignored.
     */
    @Synchronized
    fun secondaryLimit(context: Context, address: String, packet: JSONObject) {
        if (listOf("c2protocol", "c2incident", "c2triplimit", "c2tripamps").any {
                packet.opt(it) !is Number
            }) return
        if (packet.optInt("c2protocol") != 1) return
        val boot = packet.optString("c2boot")
        val incident = number(packet, "c2incident") ?: return
        val limit = number(packet, "c2triplimit") ?: return
        val amps = number(packet, "c2tripamps") ?: return
        if (!boot.matches(Regex("^[a-fA-F0-9]{16}$")) ||
            incident < 1.0 || incident > UInt.MAX_VALUE.toDouble() ||
            incident != incident.toLong().toDouble() ||
            limit !in 0.1..4.9 || amps < 0.0
        ) return

        // A retransmitted incident yields the same id, so it is recognised as a repeat; address
        // "aa:bb" with incident 7.0 gives "secondary-limit:AA:BB:<boot>:7".
        val id = "secondary-limit:${address.uppercase(Locale.US)}:$boot:${incident.toLong()}"
        if (id in secondaryLimitSeen) return
        // The limit is shown with one decimal and a comma, so 2.5 becomes "2,5".
        val title =
            "Límite de consumo (${"%.1f".format(Locale.US, limit).replace('.', ',')} A) " +
                    "superado en conexión secundaria"
        val body =
            "$address. Medido: ${"%.3f A".format(Locale.US, amps)}. " +
                    "Relés apagados; reintento de condiciones tras 3 segundos."
        val record = HistoryRecord(id, "red", title, body, System.currentTimeMillis())
        // The table lookup catches ids stored by earlier processes; a stored id is marked as seen
        // and nothing is posted. If the database fails, the error is logged and the notification
        // is still posted.
        try {
            val stored = historyDatabase(context).readableDatabase.rawQuery(
                "SELECT 1 FROM $HISTORY_TABLE WHERE id = ? LIMIT 1",
                arrayOf(id)
            ).use { it.moveToFirst() }
            if (stored) {
                secondaryLimitSeen += id
                return
            }
            appendAlertHistory(context, listOf(record))
        } catch (error: Exception) {
            Log.e("AppagonAlerts", "Could not persist secondary limit alert.", error)
        }
        // Clearing keeps memory bounded; the table lookup still catches repeats afterwards.
        if (secondaryLimitSeen.size > 1000) secondaryLimitSeen.clear()
        secondaryLimitSeen += id

        val notifications =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // These checks come after the record has been stored, so history is kept even when no
        // notification can be shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return
        if (!notifications.areNotificationsEnabled()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifications.createNotificationChannel(
                NotificationChannel(
                    "appagon-alert-red",
                    "Alertas críticas",
                    NotificationManager.IMPORTANCE_MAX
                )
            )
        }
        val notificationBuilder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(context, "appagon-alert-red")
            } else {
                @Suppress("DEPRECATION")
                Notification.Builder(context)
            }

        // Masking to 28 bits keeps the code non-negative, above the 48_000 range that receive
        // uses. Each address gets one slot, so a newer incident replaces the previous notification
        // for that address.
        val requestCode = 49_000 + (address.hashCode() and 0xFFFFFFF)
        notificationBuilder
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setColor(0xFFD94D5C.toInt())
            .setContentIntent(openAlertIntent(context, id, requestCode))
        notifications.notify(
            requestCode,
            notificationBuilder.build()
        )
    }

    @Synchronized
    fun receive(context: Context, key: String, packet: JSONObject) {
        // Only "power" and "event" keys are handled, and only while ble_capture is on. A power
        // packet is skipped when bleconectado is false, but a missing or unreadable value still
        // lets it through.
        if (key != "power" && key != "event") return
        val snapshot = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!snapshot.getBoolean("ble_capture", false)) return
        if (key == "power" && boolean(packet, "bleconectado") == false) return
        // Nothing is evaluated until configure has stored settings that parse.
        val thresholds = try {
            JSONObject(snapshot.getString(SETTINGS, null) ?: return)
        } catch (_: Exception) {
            return
        }
        // time is compared against currentTimeMillis, so it is taken as milliseconds. A missing or
        // non-positive time is not filtered; an event stamped three minutes ago is dropped.
        val eventTimestamp = number(packet, "time")?.toLong()
        // Events stamped more than two minutes away from now are ignored.
        if (key == "event" &&
            eventTimestamp != null &&
            eventTimestamp > 0L &&
            (eventTimestamp < System.currentTimeMillis() - 120_000 ||
                    eventTimestamp > System.currentTimeMillis() + 120_000)
        ) {
            return
        }
        // Unreadable conditions start empty, so every name is unknown and the first packet only
        // records states without alerting.
        val conditions = try {
            JSONObject(snapshot.getString(CONDITIONS, "{}") ?: "{}")
        } catch (_: Exception) {
            JSONObject()
        }
        val updates = mutableListOf<ReceiveAlert>()

        if (key == "power") {
            // A missing threshold reads as 0. With a threshold of 20, 19.6% is low and the body
            // shows "20%".
            val percent = soc(context, packet)?.takeIf { it in 0.0..100.0 }
            if (percent != null) {
                val text = "${percent.roundToInt()}%"
                observe(
                    conditions,
                    updates,
                    "lowBattery",
                    thresholds.optBoolean("lowBatteryEnabled"),
                    percent <= thresholds.optInt("lowBatteryThreshold"),
                    0,
                    "Alerta, Batería baja!",
                    text
                )
                observe(
                    conditions,
                    updates,
                    "veryLowBattery",
                    thresholds.optBoolean("veryLowBatteryEnabled"),
                    percent <= thresholds.optInt("veryLowBatteryThreshold"),
                    1,
                    "Alerta, Batería muy baja!",
                    text
                )
                observe(
                    conditions,
                    updates,
                    "fullBattery",
                    thresholds.optBoolean("fullBatteryEnabled"),
                    percent >= thresholds.optInt("fullBatteryThreshold"),
                    2,
                    "Atención, batería llena!",
                    text
                )
            }
            // Levels of -1 or below are not evaluated.
            number(packet, "batpropia")?.takeIf { it > -1.0 }?.let { level ->
                observe(
                    conditions,
                    updates,
                    "bluetoothBattery",
                    thresholds.optBoolean("bluetoothBatteryEnabled"),
                    level <= thresholds.optInt("bluetoothBatteryThreshold"),
                    1,
                    "Alerta, Batería de Bluetooth baja!",
                    "${level.roundToInt()}%"
                )
            }
        }

        // The "ac" field wins; event packets fall back to AC_ON / AC_OFF.
        val acIsConnected = boolean(packet, "ac") ?: if (key == "event") {
            // Only these two event names set a state; any other event leaves the AC conditions
            // untouched.
            when (packet.optString("event")) {
                "AC_ON" -> true
                "AC_OFF" -> false
                else -> null
            }
        } else {
            null
        }
        if (acIsConnected != null) {
            // Both AC conditions are updated from the same flag, so exactly one of them is true
            // after each AC reading.
            observe(
                conditions,
                updates,
                "acDisconnected",
                thresholds.optBoolean("acDisconnectEnabled"),
                !acIsConnected,
                0,
                "Alerta, se ha ido la luz!"
            )
            observe(
                conditions,
                updates,
                "acConnected",
                thresholds.optBoolean("acConnectEnabled"),
                acIsConnected,
                2,
                "Atención, ha llegado la luz!"
            )
        }

        // Persist conditions before notifying; nothing is posted if the write fails.
        if (!snapshot.edit().putString(CONDITIONS, conditions.toString()).commit()) return
        // If the commit fails, the old states stay stored, so the same transitions are detected
        // again on the next packet. The severity index 0, 1 or 2 maps to yellow, red or green.
        // alerts keeps the order of updates, which the loop below relies on through alerts[index].
        val alerts = updates.map { update ->
            val timestamp = System.currentTimeMillis()
            HistoryRecord(
                id = "alert-$timestamp-${UUID.randomUUID()}",
                kind = listOf("yellow", "red", "green")[update.severity],
                title = update.title,
                body = update.body,
                timestamp = timestamp
            )
        }
        // A history failure is logged, and the notifications are still posted.
        try {
            appendAlertHistory(context, alerts)
        } catch (error: Exception) {
            Log.e("AppagonAlerts", "Could not persist alert history.", error)
        }

        val notifications =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Nothing is posted without the notification permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return

        // Respect the user's system-level block of the app notifications.
        if (!notifications.areNotificationsEnabled()) return

        // These three lists and the colour list below are indexed by severity 0, 1 or 2.
        val ids = listOf(
            "appagon-alert-yellow",
            "appagon-alert-red",
            "appagon-alert-green"
        )
        val labels = listOf(
            "Alertas de batería",
            "Alertas críticas",
            "Alertas de carga y conexión"
        )
        val importance = listOf(
            NotificationManager.IMPORTANCE_HIGH,
            NotificationManager.IMPORTANCE_MAX,
            NotificationManager.IMPORTANCE_DEFAULT
        )

        updates.forEachIndexed { index, alert ->
            val(name, severity, title, body) = alert
            // Creating a channel with an id that already exists is allowed, so doing it for every
            // alert is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notifications.createNotificationChannel(
                    NotificationChannel(ids[severity], labels[severity], importance[severity])
                )
            }
            val builder =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Notification.Builder(context, ids[severity])
                } else {
                    @Suppress("DEPRECATION")
                    Notification.Builder(context)
                }
            // One request code per condition name, so a repeat alert for the same condition
            // replaces its earlier notification and pending intent.
            val requestCode = 48_000 + names.indexOf(name)
            builder.setSmallIcon(android.R.drawable.stat_notify_error).setContentTitle(title)
                .setContentText(body).setAutoCancel(true)
                .setColor(listOf(0xFFE39B38, 0xFFD94D5C, 0xFF35A981)[severity].toInt())
                .setContentIntent(
                    openAlertIntent(context, alerts[index].id, requestCode)
                )
            notifications.notify(requestCode, builder.build())
        }
    }

    /**
     * A null state changes nothing. A disabled condition still stores its state, so enabling it
     * later does not fire for a condition that is already active. For example, a stored lowBattery
     * of false followed by 15% with a threshold of 20 queues one alert, and further low readings
     * queue none until the state has gone false again.
     */
    private fun observe(
        conditions: JSONObject,
        updates: MutableList<ReceiveAlert>,
        name: String,
        enabled: Boolean,
        active: Boolean?,
        severity: Int,
        title: String,
        body: String = ""
    ) {
        if (active == null) return
        // Alert only on a false-to-true transition of a known condition.
        if (conditions.has(name) &&
            !conditions.optBoolean(name) &&
            active &&
            enabled
        ) {
            updates += ReceiveAlert(name, severity, title, body)
        }
        // Remember the current state for the next transition.
        conditions.put(name, active)
    }
}
