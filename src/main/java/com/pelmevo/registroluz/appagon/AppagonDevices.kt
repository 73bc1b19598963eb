/*
 * Keeps the registered Bluetooth peers as a JSON array in the "appagon_background" preferences,
 * next to per-peer values under "peer_<address>_<suffix>" keys and one capture "master" held in
 * the older ble_* keys. profiles reads the list, migrating the older single-device keys on first
 * read; update and forget rewrite it, and capture selects or clears the master. reading, state and
 * pong store per-peer values, and snapshots merges everything into one JSON object per profile.
 * The list-changing methods are synchronized on the object so their read-modify-write steps don't
 * interleave, and they commit and throw on failure, while per-peer values are written with apply.
 */
package com.pelmevo.registroluz.appagon

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

object AppagonDevices {
    private const val KEY = "ble_registered_devices"
    private fun prefs(c: Context) = c.getSharedPreferences("appagon_background", Context.MODE_PRIVATE)
    /**
     * For example, key("AA:BB:CC:DD:EE:FF", "state") gives "peer_AA:BB:CC:DD:EE:FF_state"; forget
     * relies on this prefix to drop every per-peer value.
     */
    fun key(address: String, suffix: String) = "peer_${address}_$suffix"

    @Synchronized
    fun profiles(c: Context): List<JSONObject> {
        val prefs = prefs(c)
        val stored = prefs.getString(KEY, null)
        // A missing list means it has never been written, so a non-blank legacy address becomes a
        // one-element list that is stored right away and not migrated again; with no legacy
        // address nothing is written.
        if (stored == null) {
            val legacy = prefs.getString("ble_address", null)
            if (!legacy.isNullOrBlank()) {
                val migrated = JSONObject()
                    .put("id", legacy)
                    .put("name", prefs.getString("ble_name", "APPagon"))
                    .put("transport", prefs.getString("ble_transport", "BLE"))
                    .put("alias", "")
                    .put("enabled", prefs.getBoolean("ble_capture", false))
                    .put("secondaryMonitoring", true)
                prefs.edit()
                    .putString(KEY, JSONArray().put(migrated).toString())
                    .commit()
                return listOf(migrated)
            }
            return emptyList()
        }
        // An unparsable stored value is reported as an empty list instead of throwing.
        return try {
            val array = JSONArray(stored)
            List(array.length()) { array.getJSONObject(it) }
        } catch (_: Exception) {
            emptyList()
        }
    }

    @Synchronized
    fun update(
        c: Context,
        address: String,
        name: String? = null,
        transport: String? = null,
        enabled: Boolean? = null,
        alias: String? = null,
        secondaryMonitoring: Boolean? = null
    ) {
        // A malformed MAC throws IllegalArgumentException before anything is read or written.
        require(BluetoothAdapter.checkBluetoothAddress(address)) { "MAC Bluetooth inválida" }
        val devices = profiles(c).toMutableList()
        // The list holds the same JSONObject references, so the puts below change the entry in
        // place; an unknown address gets default fields and is appended.
        val device = devices.find { it.optString("id") == address } ?: JSONObject()
            .put("id", address)
            .put("name", "APPagon")
            .put("alias", "")
            .put("transport", "BLE")
            .put("enabled", false)
            .put("secondaryMonitoring", false)
            .also(devices::add)

        // Only non-null arguments change a field, so callers pass just what they edit; the alias
        // is trimmed and cut to 32 characters, e.g. "  Kitchen  " becomes "Kitchen".
        name?.let { device.put("name", it) }
        transport?.let { device.put("transport", it) }
        enabled?.let { device.put("enabled", it) }
        alias?.let { device.put("alias", it.trim().take(32)) }
        secondaryMonitoring?.let { device.put("secondaryMonitoring", it) }

        val array = JSONArray()
        devices.forEach(array::put)
        if (!prefs(c).edit().putString(KEY, array.toString()).commit()) {
            throw IllegalStateException("No se pudo guardar el dispositivo")
        }
    }

    /**
     * Returns the address only while ble_capture is true, even though ble_address can outlive a
     * disabled capture.
     */
    fun master(c: Context) = prefs(c).let {
        if (it.getBoolean("ble_capture", false)) it.getString("ble_address", null) else null
    }

    @Synchronized
    fun capture(c: Context, address: String, enabled: Boolean) {
        val device = profiles(c).find { it.optString("id") == address }
            ?: throw IllegalStateException("Dispositivo no registrado")
        val prefs = prefs(c)
        if (enabled) {
            // The profile's enabled flag is committed first, in its own write, before the master
            // keys.
            update(c, address, enabled = true)
            val changed = prefs.getString("ble_address", null) != address
            val edit = prefs.edit()
                .putBoolean("ble_capture", true)
                .putString("ble_address", address)
                .putString("ble_name", device.optString("name"))
                .putString("ble_transport", device.optString("transport"))
            // Switching to a different master clears the shared reading_* values so the previous
            // master's readings are not shown for the new one.
            if (changed) listOf("power", "pv", "ac", "event", "device", "switches")
                .forEach { edit.remove("reading_$it") }
            if (!edit.commit()) throw IllegalStateException("No se pudo seleccionar el maestro")
        } else if (prefs.getString("ble_address", null) == address &&
            !prefs.edit().putBoolean("ble_capture", false).commit()
        ) {
            // Disabling touches ble_capture only when this address is the current master,
            // otherwise nothing happens, and the profile's enabled flag is left unchanged.
            throw IllegalStateException("No se pudo desactivar la captura")
        }
    }

    fun state(c: Context, address: String, value: String) {
        prefs(c).edit().putString(key(address, "state"), value).apply()
    }

    @Synchronized
    fun forget(c: Context, address: String) {
        val devices = profiles(c)
        // An enabled profile cannot be forgotten; it must be disabled first.
        devices.find { it.optString("id") == address && it.optBoolean("enabled") }?.let {
            throw IllegalStateException("Desconecta el dispositivo antes de olvidarlo")
        }
        val array = JSONArray()
        devices.filterNot { it.optString("id") == address }.forEach(array::put)
        val prefs = prefs(c)
        val edit = prefs.edit().putString(KEY, array.toString())
        prefs.all.keys.filter { it.startsWith("peer_${address}_") }.forEach(edit::remove)
        // Entries in the ble_devices set are matched by the "<address>|" prefix.
        edit.putStringSet(
            "ble_devices",
            prefs.getStringSet("ble_devices", emptySet())
                .filterNot { it.startsWith("$address|") }.toSet()
        )
        // Forgetting the master also clears the master keys and shared readings in the same
        // commit.
        if (prefs.getString("ble_address", null) == address) {
            edit.remove("ble_address").remove("ble_name").putBoolean("ble_capture", false)
            listOf("power", "pv", "ac", "event", "device", "switches")
                .forEach { edit.remove("reading_$it") }
        }
        if (!edit.commit()) throw IllegalStateException("No se pudo quitar el dispositivo de APPagon")
    }

    fun reading(c: Context, address: String, channel: String, json: String) {
        prefs(c).edit().putString(key(address, channel), json).apply()
        // A "switches" packet is also passed to AppagonAlerts.secondaryLimit; bad JSON or a
        // failure there is only logged, and the stored value stays.
        if (channel == "switches") {
            try {
                AppagonAlerts.secondaryLimit(c, address, JSONObject(json))
            } catch (e: Exception) {
                Log.e("AppagonAlerts", "Invalid secondary limit packet.", e)
            }
        }
    }

    fun pong(c: Context, address: String) {
        prefs(c).edit().putLong(key(address, "pong"), System.currentTimeMillis()).apply()
    }

    /**
     * Returns 0 when no pong was ever recorded, otherwise the wall-clock millisecond time of the
     * last one.
     */
    fun lastPong(c: Context, address: String) = prefs(c).getLong(key(address, "pong"), 0)

    fun snapshots(c: Context): List<JSONObject> {
        val prefs = prefs(c)
        val master = master(c)
        return profiles(c).map { profile ->
            val address = profile.getString("id")
            val isMaster = address == master
            val readings = JSONObject()
            listOf("power", "pv", "ac", "device", "event", "switches").forEach { ch ->
                val value = if (isMaster) {
                    prefs.getString("reading_$ch", null)
                        ?: if (ch == "device" || ch == "switches") prefs.getString(key(address, ch), null) else null
                } else {
                    prefs.getString(key(address, ch), null)
                }
                value?.let { readings.put(ch, it) }
            }
            // A missing or malformed "device" reading yields an empty object, so "modelo" becomes
            // "".
            val device = try {
                JSONObject(readings.optString("device", "{}"))
            } catch (_: Exception) {
                JSONObject()
            }

            // The profile is copied through its string form so the added fields do not change the
            // stored object; a profile lacking secondaryMonitoring reports it as true only for the
            // master, and a disabled profile always shows "disconnected".
            JSONObject(profile.toString())
                .put("address", address)
                .put("captureEnabled", isMaster)
                .put("secondaryMonitoring", if (profile.has("secondaryMonitoring"))
                    profile.optBoolean("secondaryMonitoring") else isMaster)
                .put(
                    "state",
                    if (profile.optBoolean("enabled"))
                        prefs.getString(if (isMaster) "ble_status" else key(address, "state"), "disconnected")
                    else "disconnected"
                )
                .put("modelo", device.optString("modelo", ""))
                .put("readings", readings)
        }
    }
}
