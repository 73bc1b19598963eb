/*
 * Bridges JavaScript calls to native background monitoring: device registration and capture,
 * commands and pings sent over Bluetooth, alert and event queues, firmware transfer, Wi-Fi SSID
 * lookup and the battery-optimization exemption. Each bridge method takes a Promise and settles it
 * either directly or from a callback of AppagonBleService, AppagonFirmware or AppagonDevices
 * helpers. Several methods read and write the private "appagon_background" SharedPreferences
 * directly, sharing keys such as "ble_capture", "ble_status", "account_active", "ble_foreground"
 * and "reading_*" with the native services. Methods that change device profiles usually follow up
 * with an "appagon.REFRESH_DEVICES" start so the service picks up the new state. Host lifecycle
 * and new-intent listeners are attached in initialize and detached in invalidate.
 */
package com.pelmevo.registroluz.appagon

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray

import org.json.JSONException

/**
 * Bridge for the native BLE service lifecycle, persisted BLE configuration, alerts, firmware
 * and background-reliability system settings.
 */
class AppagonBackgroundModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    /**
     * Forwards host resume, pause and destroy to the BLE service's foreground state.
     */
    private val lifecycleListener = object : com.facebook.react.bridge.LifecycleEventListener {
        override fun onHostResume() { AppagonBleService.foreground(context, true) }
        override fun onHostPause() { AppagonBleService.foreground(context, false) }
        override fun onHostDestroy() { AppagonBleService.foreground(context, false) }
    }

    /**
     * Handles intents delivered to an already running activity, such as a tapped notification, so
     * the opened alert ID is stored before JavaScript asks for it through consumeOpenedAlertId. A
     * failed capture can only be logged here because no promise is waiting.
     */
    private val activityEventListener = object : com.facebook.react.bridge.BaseActivityEventListener() {
        override fun onNewIntent(intent: Intent) {
            if (!AppagonOpenedAlert.captureIntent(context, intent)) {
                Log.e("AppagonAlerts", "Could not persist the tapped alert ID from a warm activity.")
            }
        }
    }

    /**
     * Registers both listeners once the module is set up, so foreground changes and warm intents
     * reach the service from then on.
     */
    override fun initialize() {
        super.initialize()
        context.addActivityEventListener(activityEventListener)
        context.addLifecycleEventListener(lifecycleListener)
    }

    /**
     * Removes the listeners before the parent teardown so no callback reaches a module that is
     * being invalidated.
     */
    override fun invalidate() {
        context.removeActivityEventListener(activityEventListener)
        context.removeLifecycleEventListener(lifecycleListener)
        super.invalidate()
    }

    /**
     * JavaScript looks the module up under this name in NativeModules.
     */
    override fun getName(): String = "AppagonBackground"

    /**
     * Stores the app ID and auto-detection setting and reconfigures the power service accordingly.
     */
    @ReactMethod
    fun configure(appId: String, autoDetect: Boolean, promise: Promise) {
        // The store is written first, so if it throws, the power service is left unchanged and the
        // promise is rejected.
        try {
            AppagonStore.configure(context, appId, autoDetect)
            AppagonPowerService.configure(context, autoDetect)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("APPAGON_CONFIGURE_FAILED", e)
        }
    }

    /**
     * Returns the stored ID only if it is exactly six ASCII letters or digits. For example,
     * "ab12CD" is returned, while "ab12C" or "ab12C!" resolves null.
     */
    @ReactMethod
    fun getAppId(promise: Promise) {
        val id = AppagonStore.appId(context)
        promise.resolve(if (id.matches(Regex("^[A-Za-z0-9]{6}$"))) id else null)
    }

    /**
     * Copies each pending UI event into a bridge map with string fields id, event and eventAt,
     * keeping the order returned by the store.
     */
    @ReactMethod
    fun readEvents(promise: Promise) {
        try {
            val events = Arguments.createArray()
            AppagonStore.uiEvents(context).forEach { event ->
                val item = Arguments.createMap()
                item.putString("id", event.id)
                item.putString("event", event.event)
                item.putString("eventAt", event.eventAt)
                events.pushMap(item)
            }
            promise.resolve(events)
        } catch (e: Exception) {
            promise.reject("APPAGON_EVENTS_READ_FAILED", e)
        }
    }

    /**
     * The alert timestamp is sent as a double because bridge maps have no long type. Any failure
     * while reading or mapping rejects the whole list.
     */
    @ReactMethod
    fun readAlertHistory(promise: Promise) {
        try {
            val alerts = Arguments.createArray()
            AppagonAlerts.readAlertHistory(context).forEach { alert ->
                val item = Arguments.createMap()
                item.putString("id", alert.id)
                item.putString("kind", alert.kind)
                item.putString("title", alert.title)
                item.putString("body", alert.body)
                item.putDouble("timestamp", alert.timestamp.toDouble())
                alerts.pushMap(item)
            }
            promise.resolve(alerts)
        } catch (e: Exception) {
            promise.reject("APPAGON_ALERT_HISTORY_READ_FAILED", e)
        }
    }

    /**
     * Captures the launch intent one final time before returning the one-shot opened alert ID.
     */
    @ReactMethod
    fun consumeOpenedAlertId(promise: Promise) {
        // If there is no current activity or it has no intent, capture is skipped and the stored
        // ID is consumed directly. A capture that returns false rejects the promise before consume
        // runs, so a stored ID is not lost.
        try {
            val activity = context.currentActivity
            if (activity?.intent != null && !AppagonOpenedAlert.captureIntent(context, activity.intent)) {
                throw IllegalStateException("Could not persist the opened alert ID.")
            }
            promise.resolve(AppagonOpenedAlert.consume(context))
        } catch (e: Exception) {
            promise.reject("APPAGON_OPENED_ALERT_CONSUME_FAILED", e)
        }
    }

    /**
     * Acknowledges the given UI event IDs, ignoring blank ones.
     */
    @ReactMethod
    fun acknowledgeEvents(ids: ReadableArray, promise: Promise) {
        try {
            // A set collapses duplicates, and null or blank entries are dropped. For example,
            // ["a", "", "a"] acknowledges only {"a"}.
            val ackIds = mutableSetOf<String>()
            for (i in 0 until ids.size()) ids.getString(i)?.takeIf(String::isNotBlank)?.let { ackIds.add(it) }
            AppagonStore.acknowledgeUiEvents(context, ackIds)
            // Flush pending BLE acknowledgements while capture is enabled.
            if (AppagonStore.isBleCaptureEnabled(context) && AppagonStore.pendingBleAcknowledgements(context).isNotEmpty()) {
                AppagonBleService.start(context, "appagon.SEND_ACKS")
            }
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("APPAGON_EVENTS_ACK_FAILED", e)
        }
    }

    /**
     * Resolves whatever the store returns, with no error handling around the call.
     */
    @ReactMethod
    fun getRemoteVersion(promise: Promise) {
        promise.resolve(AppagonStore.remoteVersion(context))
    }

    /** Registers the given (or last saved) device, sets its capture state and refreshes the BLE service. */
    @ReactMethod
    fun bleConfigure(enabled: Boolean, address: String?, name: String?, transport: String?, promise: Promise) {
        // If the caller passes no address, the last saved "ble_address" is used. If neither
        // exists, the Spanish message asking the user to pick a device is rejected under
        // APPAGON_BLE_CONFIGURE_FAILED.
        try {
            val selectedAddress = address
                ?: context.getSharedPreferences("appagon_background", Context.MODE_PRIVATE).getString("ble_address", null)
                ?: throw IllegalStateException("Selecciona un dispositivo Bluetooth")
            // The profile is updated before its capture flag is set, and the service refresh runs
            // last so it sees both changes.
            AppagonDevices.update(context, selectedAddress, name, transport, true)
            AppagonDevices.capture(context, selectedAddress, enabled)
            AppagonBleService.start(context, "appagon.REFRESH_DEVICES")
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("APPAGON_BLE_CONFIGURE_FAILED", e)
        }
    }

    /**
     * Creates or updates the profile and asks the running service to reload its device list.
     */
    @ReactMethod
    fun bleAddDevice(address: String, name: String, transport: String?, promise: Promise) {
        try {
            AppagonDevices.update(context, address, name, transport, true)
            AppagonBleService.start(context, "appagon.REFRESH_DEVICES")
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("APPAGON_DEVICE_ADD", e)
        }
    }

    @ReactMethod
    fun blePauseAll(promise: Promise) {
        try {
            val prefs = context.getSharedPreferences("appagon_background", Context.MODE_PRIVATE)
            // Commit the pause synchronously before the service is stopped.
            prefs.edit().putBoolean("account_active", false).putBoolean("ble_capture", false).commit()
            // Every profile is switched to enabled = false before the service stops. A restart
            // therefore finds no device to reconnect.
            AppagonDevices.profiles(context).forEach { AppagonDevices.update(context, it.getString("id"), enabled = false) }
            AppagonBleService.stop(context)
            AppagonPowerService.configure(context, false)
            val edit = prefs.edit()
            // Clears the six cached top-level readings that bleStatus reports, so a paused account
            // shows an empty readings map.
            listOf("power", "pv", "ac", "event", "device", "switches").forEach { edit.remove("reading_$it") }
            edit.commit()
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("APPAGON_PAUSE", e)
        }
    }

    /**
     * apply() writes asynchronously, so the flag may reach disk after the service call below has
     * already run.
     */
    @ReactMethod
    fun bleActivateAccount(promise: Promise) {
        context.getSharedPreferences("appagon_background", Context.MODE_PRIVATE)
            .edit().putBoolean("account_active", true).apply()
        // Apply the saved foreground state right away instead of waiting for the next resume.
        AppagonBleService.foreground(
            context,
            context.getSharedPreferences("appagon_background", Context.MODE_PRIVATE)
                .getBoolean("ble_foreground", false),
        )
        promise.resolve(null)
    }

    /**
     * Persists the user's background-monitoring choice and reapplies the saved foreground state
     * to the BLE service.
     */
    @ReactMethod
    fun setBackgroundEnabled(enabled: Boolean, promise: Promise) {
        // If commit() reports failure, the promise is rejected and the service state is left
        // untouched.
        val prefs = context.getSharedPreferences("appagon_background", Context.MODE_PRIVATE)
        // Persist the preference synchronously before changing the service state.
        if (!prefs.edit().putBoolean("allow_background", enabled).commit()) {
            promise.reject("APPAGON_BACKGROUND_SAVE", "No se pudo guardar el modo de segundo plano")
            return
        }
        // When "ble_foreground" was never saved, this defaults to true, while bleActivateAccount
        // defaults the same key to false.
        AppagonBleService.foreground(context, prefs.getBoolean("ble_foreground", true))
        promise.resolve(null)
    }


    /**
     * Only the profile flag changes here; unlike the capture and disconnect methods, no service
     * refresh is started.
     */
    @ReactMethod
    fun bleSetDeviceMonitoring(address: String, enabled: Boolean, promise: Promise) {
        try {
            AppagonDevices.update(context, address, secondaryMonitoring = enabled)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("APPAGON_MONITORING", e)
        }
    }

    /**
     * Android exposes the removeBond API only through reflection. Success is confirmed by polling
     * the bond state, and the app profile is removed only once the device is no longer bonded.
     */
    @ReactMethod
    fun bleForgetDevice(address: String, promise: Promise) {
        try {
            // Any exception in this synchronous part, including the two validation errors thrown
            // here, ends in the outer catch. The caller then receives only the generic unpair
            // message.
            if (!android.bluetooth.BluetoothAdapter.checkBluetoothAddress(address)) throw IllegalArgumentException("MAC inválida")
            // The address must belong to a known profile whose "enabled" flag is false. An unknown
            // address fails the same way as a still-connected one.
            val disconnected = AppagonDevices.profiles(context).any { it.optString("id") == address && !it.optBoolean("enabled") }
            if (!disconnected) throw IllegalArgumentException("Desconecta el dispositivo antes de olvidarlo")
            val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as android.bluetooth.BluetoothManager
            val device = manager.adapter.getRemoteDevice(address)
            // Not bonded: only the app profile needs to be removed.
            if (device.bondState == android.bluetooth.BluetoothDevice.BOND_NONE) { bleForgetDeviceFinish(address, promise); return }
            // Only a Boolean true counts as success. A false or null return throws and ends in the
            // generic rejection.
            val removed = device.javaClass.getMethod("removeBond").invoke(device)
            if (removed != true) throw IllegalStateException("Android no permitió quitar el vínculo. Elimínalo en Ajustes > Bluetooth y vuelve a pulsar Olvidar.")
            val handler = android.os.Handler(android.os.Looper.getMainLooper())
            val deadline = android.os.SystemClock.elapsedRealtime() + 15_000L
            // Poll every 250 ms for up to 15 s until Android reports the bond is gone.
            handler.post(object : Runnable {
                override fun run() { try {
                    if (device.bondState == android.bluetooth.BluetoothDevice.BOND_NONE) bleForgetDeviceFinish(address, promise)
                    else if (android.os.SystemClock.elapsedRealtime() >= deadline) promise.reject("APPAGON_UNPAIR_TIMEOUT", "No se confirmó el borrado del vínculo. Compruébalo en Ajustes > Bluetooth.")
                    else handler.postDelayed(this, 250)
                } catch (e: Exception) { promise.reject("APPAGON_UNPAIR", e) } }
            })
        } catch (_: Exception) { promise.reject("APPAGON_UNPAIR", "No se pudo quitar el vínculo del teléfono. Desconecta el dispositivo y elimínalo en Ajustes > Bluetooth; después pulsa Olvidar.") }
    }

    /**
     * Removes the app profile only after Android reports no bond, and settles the promise exactly
     * once for both the immediate and the polled paths.
     */
    private fun bleForgetDeviceFinish(address: String, promise: Promise) {
        try { AppagonDevices.forget(context, address); promise.resolve(null) } catch (e: Exception) { promise.reject("APPAGON_FORGET", e) }
    }

    /**
     * Stores the capture flag and then restarts device refresh so the service applies it.
     */
    @ReactMethod
    fun bleSetDeviceCapture(address: String, enabled: Boolean, promise: Promise) {
        try {
            AppagonDevices.capture(context, address, enabled)
            AppagonBleService.start(context, "appagon.REFRESH_DEVICES")
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("APPAGON_DEVICE_CAPTURE", e)
        }
    }

    @ReactMethod
    fun bleDeviceDisconnect(address: String, promise: Promise) {
        try {
            // Both the capture flag and the profile's enabled flag are cleared, so the refresh
            // leaves the device idle.
            AppagonDevices.capture(context, address, false)
            AppagonDevices.update(context, address, enabled = false)
            AppagonBleService.start(context, "appagon.REFRESH_DEVICES")
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("APPAGON_DEVICE_DISCONNECT", e)
        }
    }

    /**
     * Only the stored profile changes; the running service is not refreshed.
     */
    @ReactMethod
    fun bleSetDeviceAlias(address: String, alias: String, promise: Promise) {
        try {
            AppagonDevices.update(context, address, alias = alias)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("APPAGON_DEVICE_ALIAS", e)
        }
    }

    /**
     * Resolves with the callback's boolean and never rejects, so JavaScript must check the value.
     */
    @ReactMethod
    fun bleDevicePing(address: String, promise: Promise) {
        AppagonBleService.devicePing(address) { sent -> promise.resolve(sent) }
    }

    @ReactMethod
    fun bleDeviceCommand(address: String, command: String, promise: Promise) {
        // Surrounding whitespace is trimmed before validation, and the trimmed form is what gets
        // sent.
        val normalized = command.trim()
        // WIFI needs 2 to 64 uppercase hex digits, then 0 to 126 more. WIFI_SCAN needs exactly 8
        // uppercase hex digits.
        val isWifi = normalized.matches(Regex("^WIFI:[0-9A-F]{2,64}:[0-9A-F]{0,126}$")) || normalized.matches(Regex("^WIFI_SCAN:[0-9A-F]{8}$"))
        // The CAL:L value must lie between 0.1 and 4.9 with at most one decimal. For example,
        // "CAL:L:A1:2.5" passes, while "CAL:L:A1:5" and "CAL:L:A1:0.0" fail. CAL:V takes two
        // numbers of up to three digits, each with up to three decimals.
        val calibration = normalized == "CAL:STATUS" ||
            normalized.matches(Regex("^CAL:L:[A-Za-z0-9]{1,16}:(?:0[.][1-9]|[1-3](?:[.][0-9])?|4(?:[.][0-9])?)$")) ||
            normalized.matches(Regex("^CAL:Z:[A-Za-z0-9]{1,16}$")) ||
            normalized.matches(Regex("^CAL:V:[A-Za-z0-9]{1,16}:[0-9]{1,3}([.][0-9]{1,3})?:[0-9]{1,3}([.][0-9]{1,3})?$"))
        // Commands longer than 196 characters are rejected whatever their form. A command starting
        // with "SW" in any letter case passes without a further format check.
        if (normalized.length > 196 || !(normalized.startsWith("SW", ignoreCase = true) || calibration || isWifi)) { promise.reject("APPAGON_DEVICE_COMMAND", "Comando de dispositivo inválido"); return }
        AppagonBleService.deviceCommand(address, normalized) { sent ->
            if (sent) promise.resolve(null) else promise.reject("APPAGON_DEVICE_COMMAND", "No se pudo enviar al dispositivo seleccionado")
        }
    }

    /**
     * The promise is handed on, so AppagonFirmware decides when and how the download settles.
     */
    @ReactMethod
    fun firmwareDownload(model: String, version: String, url: String, sha: String?, capacity: Double, promise: Promise) {
        AppagonFirmware.download(context, model, version, url, sha, capacity, promise)
    }
    @ReactMethod fun firmwareStatus(promise: Promise) = promise.resolve(AppagonFirmware.status())
    @ReactMethod
    fun firmwareCancel(promise: Promise) { try { AppagonFirmware.cancel(); promise.resolve(null) } catch (e: Exception) { promise.reject("FIRMWARE_CANCEL", e) } }
    /**
     * A null error from the service callback means the transfer started; otherwise the error
     * rejects under FIRMWARE_START.
     */
    @ReactMethod
    fun firmwareStart(address: String, token: String, promise: Promise) {
        AppagonBleService.startFirmware(address, token) { error -> if (error == null) promise.resolve(null) else promise.reject("FIRMWARE_START", error) }
    }

    @ReactMethod
    fun wifiCurrentSsid(promise: Promise) {
        try {
            // Android wraps known SSIDs in quotes and reports "<unknown ssid>" when the name is
            // not available. Both cases, blank values and any exception resolve null instead of
            // rejecting.
            val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as android.net.wifi.WifiManager
            val ssid = wifi.connectionInfo?.ssid?.removeSurrounding("\"")
            promise.resolve(ssid?.takeUnless { it.isBlank() || it == "<unknown ssid>" })
        } catch (_: Exception) { promise.resolve(null) }
    }

    @ReactMethod
    fun bleProvisionDevice(address: String, token: String, promise: Promise) {
        // The address must be six colon-separated hex pairs, and the token exactly 43 characters
        // of letters, digits, "_" or "-". Either failure rejects before any Bluetooth work starts.
        if (!address.matches(Regex("^[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}$")) || !token.matches(Regex("^[A-Za-z0-9_-]{43}$"))) {
            promise.reject("APPAGON_DEVICE_PROVISION_INVALID", "No se pudo vincular el dispositivo."); return
        }
        AppagonBleService.provisionDevice(address, token) { sent ->
            if (sent) promise.resolve(null) else promise.reject("APPAGON_DEVICE_PROVISION_FAILED", "No se confirmó el guardado seguro en el ESP32.")
        }
    }

    /** Passes the alert settings and initial conditions to AppagonAlerts. */
    @ReactMethod
    fun configureAlerts(settings: String, initialConditions: String, promise: Promise) {
        // Both arguments are passed through as strings; any parse or storage failure rejects.
        try { AppagonAlerts.configure(context, settings, initialConditions); promise.resolve(null) }
        catch (e: Exception) { promise.reject("APPAGON_ALERTS_CONFIGURE_FAILED", e) }
    }

    /**
     * All four arguments reach AppagonAlerts unchanged, and any exception it throws rejects the
     * promise.
     */
    @ReactMethod
    fun configureAlertCurves(
        curves: String,
        battery: String,
        mode: String,
        amperage: String,
        promise: Promise,
    ) {
        try {
            AppagonAlerts.configureCurves(
                context,
                curves,
                battery,
                mode,
                amperage,
            )
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("APPAGON_ALERT_CURVES_CONFIGURE_FAILED", e)
        }
    }

    /** Dispara el escaneo nativo en AppagonBleService. */
    @ReactMethod
    fun bleScan(promise: Promise) {
        // Only requests the scan; results show up later in the "devices" list of bleStatus.
        try { AppagonBleService.start(context, "appagon.SCAN"); promise.resolve(null) }
        catch (e: Exception) { promise.reject("APPAGON_BLE_SCAN_FAILED", e) }
    }

    /** Devuelve estado y dispositivo seleccionado persistidos por los servicios BLE. */
    @ReactMethod
    @Throws(JSONException::class)
    fun bleStatus(promise: Promise) {
        // Builds one map from preferences, managed device snapshots and the live scanning flag.
        // Missing string fields come back as empty strings through optString.
        val prefs = context.getSharedPreferences("appagon_background", Context.MODE_PRIVATE)
        val base = prefs.getString("ble_status", "idle") ?: "idle"
        val result = Arguments.createMap()
        result.putString("state", base)
        result.putBoolean("scanning", AppagonBleService.isScanning())
        val peerArray = Arguments.createArray()
        AppagonDevices.snapshots(context).forEach { item ->
            val peer = Arguments.createMap()
            listOf("id", "address", "name", "alias", "modelo", "transport", "state").forEach { peer.putString(it, item.optString(it)) }
            peer.putBoolean("captureEnabled", item.optBoolean("captureEnabled"))
            peer.putBoolean("secondaryMonitoring", item.optBoolean("secondaryMonitoring"))
            // Every snapshot must contain a "readings" object; each reading value is sent as a
            // string.
            val values = Arguments.createMap(); val readings = item.getJSONObject("readings")
            readings.keys().forEach { values.putString(it, readings.getString(it)) }
            peer.putMap("readings", values); peerArray.pushMap(peer)
        }
        result.putArray("peers", peerArray)
        result.putDouble("pongCount", prefs.getLong("ble_pong_count", 0L).toDouble())
        result.putBoolean("captureEnabled", prefs.getBoolean("ble_capture", false))
        result.putString("address", prefs.getString("ble_address", null))
        result.putString("name", prefs.getString("ble_name", "APPagon"))
        result.putString("transport", prefs.getString("ble_transport", null))
        val readings = Arguments.createMap()
        // Top-level readings are filled only while AppagonDevices reports a master device.
        if (AppagonDevices.master(context) != null) listOf("power", "pv", "ac", "device", "event", "switches").forEach { key ->
            prefs.getString("reading_$key", null)?.let { readings.putString(key, it) }
        }
        result.putMap("readings", readings)
        val devices = Arguments.createArray()
        prefs.getStringSet("ble_devices", emptySet()).orEmpty().forEach { entry ->
            val parts = entry.split("|", limit = 3)
            val name = parts.getOrElse(1) { "Dispositivo sin nombre" }
            val platformKnown = Regex("^(APP[- _]?BLE|APPagon|BLE-S[0-9]|ESP-D-B)", RegexOption.IGNORE_CASE).containsMatchIn(name)
            val managed = AppagonDevices.profiles(context).any { it.optString("id") == parts[0] }
            val cachedCompatible = prefs.getStringSet("ble_compatible_addresses", emptySet())?.contains(parts[0]) == true
            // A scanned device is listed if its name starts with one of the known prefixes, if it
            // already has a profile, or if its address is in the cached compatible set.
            if (platformKnown || managed || cachedCompatible) {
                val map = Arguments.createMap(); map.putString("address", parts[0]); map.putString("name", name); map.putString("transport", parts.getOrElse(2) { "Bluetooth" }); devices.pushMap(map)
            }
        }
        result.putArray("devices", devices)
        promise.resolve(result)
    }

    @ReactMethod
    fun bleDisconnect(promise: Promise) {
        // Unlike blePauseAll, this leaves device profiles and cached readings in place and only
        // clears capture before stopping the service.
        try { context.getSharedPreferences("appagon_background", Context.MODE_PRIVATE).edit().putBoolean("ble_capture", false).putString("ble_status", "disconnected").apply(); AppagonBleService.stop(context); promise.resolve(null) }
        catch (e: Exception) { promise.reject("APPAGON_BLE_DISCONNECT_FAILED", e) }
    }

    @ReactMethod
    fun blePing(promise: Promise) {
        try {
            val prefs = context.getSharedPreferences("appagon_background", Context.MODE_PRIVATE)
            // A ping is sent only while capture is on and the saved status is "connected" or
            // "syncing"; a missing status counts as disconnected.
            if (!prefs.getBoolean("ble_capture", false) || prefs.getString("ble_status", "") !in listOf("connected", "syncing")) {
                promise.reject("APPAGON_BLE_DISCONNECTED", "Bluetooth no está enlazado; Ping no se ha enviado.")
                return
            }
            AppagonBleService.ping { sent ->
                if (sent) promise.resolve(null)
                else promise.reject("APPAGON_BLE_PING_FAILED", "No se pudo escribir PING en el transporte Bluetooth; comprueba la conexión e inténtalo de nuevo.")
            }
        } catch (e: Exception) { promise.reject("APPAGON_BLE_PING_FAILED", e) }
    }

    /**
     * Array entries that are not JSON objects are skipped. A missing voltage or timestamp becomes
     * NaN through optDouble.
     */
    @ReactMethod
    fun bleDrainVoltages(promise: Promise) {
        try {
            val array = Arguments.createArray()
            val items = AppagonStore.drainVoltages(context)
            for (i in 0 until items.length()) {
                val item = items.optJSONObject(i) ?: continue
                val map = Arguments.createMap()
                map.putString("id", item.optString("id"))
                map.putDouble("voltage", item.optDouble("voltage"))
                map.putDouble("timestamp", item.optDouble("timestamp"))
                array.pushMap(map)
            }
            promise.resolve(array)
        } catch (e: Exception) { promise.reject("APPAGON_BLE_VOLTAGES_FAILED", e) }
    }

    /**
     * Envía un comando de salida (SW seguido de 13 dígitos hexadecimales) al ESP32.
     * Se rechaza cualquier otro formato.
     */
    @ReactMethod
    fun bleCommand(command: String, promise: Promise) {
        // The command must be "SW" followed by exactly 13 uppercase hex digits, 15 characters in
        // all. For example, "SW0123456789ABC" passes, while lowercase hex or a 14-digit value is
        // rejected.
        if (!command.matches(Regex("^SW[0-9A-F]{13}$"))) {
            promise.reject("APPAGON_SWITCH_COMMAND_INVALID", "Comando de salida no válido.")
            return
        }

        try {
            AppagonBleService.command(command) { sent ->
                if (sent) promise.resolve(null)
                else promise.reject("APPAGON_SWITCH_WRITE_FAILED", "No se pudo escribir la configuración en el ESP32.")
            }
        } catch (e: Exception) {
            promise.reject("APPAGON_SWITCH_WRITE_FAILED", e)
        }
    }

    /**
     * Null entries are skipped, but blank IDs are passed on to the store, unlike in
     * acknowledgeEvents.
     */
    @ReactMethod
    fun bleAcknowledgeVoltages(ids: ReadableArray, promise: Promise) {
        try {
            val acknowledged = mutableSetOf<String>()
            for (i in 0 until ids.size()) ids.getString(i)?.let { acknowledged.add(it) }
            AppagonStore.acknowledgeVoltages(context, acknowledged)
            promise.resolve(null)
        } catch (e: Exception) { promise.reject("APPAGON_BLE_VOLTAGES_ACK_FAILED", e) }
    }

    /**
     * Resolves true if the app is already exempt from battery optimizations. Otherwise opens the
     * system exemption dialog when AppagonStore allows prompting, and resolves false.
     */
    @ReactMethod
    @Suppress("BatteryLife")
    fun requestUnrestrictedBattery(promise: Promise) {
        try {
            // An app that is already exempt resolves true without checking the prompt rule.
            val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            if (power.isIgnoringBatteryOptimizations(context.packageName)) {
                promise.resolve(true)
                return
            }

            if (!AppagonStore.mayPromptForUnrestrictedBattery(context)) {
                promise.resolve(false)
                return
            }

            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a non-activity
            // context.
            val intent = Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:${context.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            // Resolves false even after opening the dialog, because the user's choice is not known
            // yet; calling again reports true once exemption is granted.
            promise.resolve(false)
        } catch (e: Exception) {
            promise.reject("APPAGON_BATTERY_OPTIMIZATION_REQUEST_FAILED", e)
        }
    }
}
