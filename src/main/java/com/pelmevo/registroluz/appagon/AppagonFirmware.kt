/*
 * Runs firmware updates for the boards: it downloads an image over HTTPS, verifies it and keeps it
 * as a token-keyed Bundle, then streams that file to one BLE device through the caller-supplied
 * exchange callback. The download runs on its own thread. The upload is driven by reply callbacks
 * and by posts to the given Handler. Both publish progress by replacing the shared state JSON,
 * which status() returns and whose phase decides whether new work is refused. The cancelled flag
 * is shared as well. upload() only accepts the token that the most recent successful download()
 * resolved.
 */
package com.pelmevo.registroluz.appagon

import android.content.Context
import android.os.Handler
import com.facebook.react.bridge.Promise
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONObject

object AppagonFirmware {
    /**
     * Wall-clock limit for the whole download body, checked before every read and separate from
     * the 15-second connect and read timeouts set per request.
     */
    private const val TIMEOUT_MS = 180_000L
    /**
     * How long the post-commit polling waits for the device to report the new version.
     */
    private const val REBOOT_TIMEOUT_MS = 90_000L
    /**
     * Phases that count as busy; downloaded, complete, error, cancelled and idle all let a new
     * download or upload start.
     */
    private val running = setOf("downloading", "uploading", "committing", "restarting")
    /**
     * The last verified download; a later successful download deletes its file and replaces it.
     */
    @Volatile private var bundle: Bundle? = null
    /**
     * Both the download loop and send() poll this flag, so a cancel only takes effect at the next
     * check; each new download or upload clears it.
     */
    @Volatile private var cancelled = false
    /**
     * Copied into every state written by progress().
     */
    @Volatile private var activeModel = ""
    @Volatile private var activeVersion = ""
    @Volatile
    private var state = JSONObject().put("phase", "idle")

    private val busy get() = state.optString("phase") in running

    @Synchronized
    fun status(): String = state.toString()

    /**
     * Unlike busy, this leaves out downloading and also requires the state to belong to this BLE
     * address.
     */
    fun transferring(address: String): Boolean {
        return state.optString("phase") in listOf("uploading", "committing", "restarting") &&
            state.optString("address") == address
    }

    @Synchronized
    private fun progress(
        phase: String,
        address: String = "",
        bytes: Long = 0,
        total: Long = 0,
        error: String = "",
        token: String = "",
    ) {
        // The whole state is rebuilt on each call, so omitted fields fall back to their defaults;
        // a plain progress("downloading") clears any earlier error or token.
        state = JSONObject().put("phase", phase).put("address", address)
            .put("bytes", bytes).put("total", total).put("error", error)
            .put("token", token).put("model", activeModel).put("version", activeVersion)
    }

    @Synchronized
    fun cancel() {
        // Once the board is committing or restarting, cancel throws IllegalStateException instead
        // of setting the flag.
        check(state.optString("phase") !in listOf("committing", "restarting")) {
            "La placa ya está verificando/activando el firmware; no se puede cancelar esta fase."
        }
        cancelled = true
    }

    private fun versionParts(value: String): List<Int> {
        require(Regex("^[0-9]+(\\.[0-9]+){1,3}$").matches(value)) { "Versión no válida" }
        return value.split(".").map { it.toInt() }
    }

    fun newer(candidate: String, current: String): Boolean {
        val left = versionParts(candidate)
        val right = versionParts(current)
        // Missing parts count as zero: newer("1.2.1", "1.2") compares 1 against 0 in the third
        // slot and returns true, while equal versions return false.
        for (i in 0..3) {
            val order = left.getOrElse(i) { 0 }.compareTo(right.getOrElse(i) { 0 })
            if (order != 0) return order > 0
        }
        return false
    }

    @Synchronized
    fun download(
        context: Context,
        model: String,
        version: String,
        link: String,
        expectedHash: String?,
        capacity: Double,
        promise: Promise,
    ) {
        // Busy and invalid input are reported through the promise, not thrown.
        if (busy) return promise.reject("FIRMWARE_BUSY", "Hay otra actualización en curso")
        try {
            require(Regex("^[A-Za-z0-9_.-]{1,40}$").matches(model))
            // Called only so that a malformed version throws here; the result is ignored.
            newer(version, "0.0")
            require(URL(link).protocol == "https") { "El firmware debe descargarse por HTTPS" }
            // An empty hash is treated the same as no hash.
            expectedHash?.takeIf { it.isNotEmpty() }?.let { require(Regex("^[a-fA-F0-9]{64}$").matches(it)) }
        } catch (error: Exception) {
            return promise.reject("FIRMWARE_METADATA", "Datos de firmware no válidos", error)
        }
        // These are set under the lock before the thread starts, so status() shows downloading
        // right away.
        cancelled = false
        activeModel = model
        activeVersion = version
        progress("downloading")
        Thread({
            var connection: HttpURLConnection? = null
            var temp: File? = null
            try {
                // A capacity of zero or less means 8 MiB, and larger capacities are capped there:
                // 1966080.0 gives a limit of 1,966,080, and 2.0e7 gives 8,388,608.
                val capacityLimit = (if (capacity > 0) capacity else 8_388_608.0).toLong()
                val limit = capacityLimit.coerceAtMost(8_388_608L)
                var url = URL(link)
                var next: HttpURLConnection? = null
                // At most five requests are made. Hops 0 to 3 may redirect, and a redirect on hop
                // 4 fails. Every hop must stay HTTPS without user info, and a relative Location
                // resolves against the current URL.
                for (redirect in 0..4) {
                    require(url.protocol == "https" && url.userInfo == null) { "Enlace HTTPS no válido" }
                    next = (url.openConnection() as HttpURLConnection).apply {
                        instanceFollowRedirects = false
                        connectTimeout = 15_000
                        readTimeout = 15_000
                        setRequestProperty("Accept", "application/octet-stream")
                    }
                    // Always holds the latest connection, so finally disconnects it even when a
                    // require below throws.
                    connection = next
                    val code = next.responseCode
                    if (code in 300..399) {
                        val location = next.getHeaderField("Location")
                            ?: error("Redirección sin destino")
                        next.disconnect()
                        require(redirect < 4) { "Demasiadas redirecciones" }
                        url = URL(url, location)
                        continue
                    }
                    require(code == 200) { "Descarga HTTP $code" }
                    break
                }
                connection = next ?: error("Descarga no disponible")
                // A missing Content-Length yields -1, which passes this check; the per-read byte
                // count then enforces the limit.
                val declared = connection.getHeaderField("Content-Length")?.toLongOrNull() ?: -1
                require(declared <= limit) { "El firmware no cabe en la partición OTA" }
                temp = File.createTempFile("appagon-firmware-", ".bin", context.cacheDir)
                val hash = MessageDigest.getInstance("SHA-256")
                var bytes = 0L
                val started = System.currentTimeMillis()
                connection.inputStream.use { input -> temp!!.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        check(!cancelled) { "Descarga cancelada" }
                        check(System.currentTimeMillis() - started < TIMEOUT_MS) { "Tiempo de descarga agotado" }
                        val read = input.read(buffer)
                        if (read < 0) break
                        bytes += read
                        require(bytes <= limit) { "El firmware supera el tamaño permitido" }
                        hash.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                        progress("downloading", bytes = bytes, total = declared.coerceAtLeast(0))
                    }
                    // The file is synced to disk before it is read back in full for the header
                    // checks.
                    output.fd.sync()
                } }
                // If a length was declared, the body must match it exactly; otherwise only the
                // 32-byte minimum applies. That minimum also keeps the indexes 12 and 13 below in
                // range.
                require(bytes >= 32 && (declared < 0 || bytes == declared)) { "Descarga incompleta" }
                // Lowercase hex, compared with the expected hash while ignoring case.
                val digest = hash.digest().joinToString("") { "%02x".format(it.toInt() and 255) }
                if (!expectedHash.isNullOrBlank()) require(digest.equals(expectedHash, true)) { "El SHA-256 no coincide" }
                val image = temp.readBytes()
                val signature = "APPAGON_OTA_V1|$model|$version|END"
                require((image[0].toInt() and 255) == 0xE9) { "No es el .ino.bin de una aplicación ESP32" }
                require(!(image[12].toInt() and 255 != 0 || image[13].toInt() and 255 != 0)) { "El firmware no es para ESP32-WROOM" }
                // The image must embed the OTA marker for exactly this model and version.
                val matched = (0..image.size - signature.length).any { index ->
                    signature.indices.all { image[index + it].toInt() == signature[it].code }
                }
                require(matched) { "El binario no corresponde al modelo/versión o no soporta OTA APPagon" }
                // The previous bundle's file is deleted before the new one is stored. Clearing
                // temp afterwards stops the catch block from deleting the file that the bundle now
                // owns.
                val token = UUID.randomUUID().toString()
                bundle?.file?.delete()
                bundle = Bundle(token, temp, model, version, digest)
                progress("downloaded", bytes = bytes, total = bytes, token = token)
                promise.resolve(token)
                temp = null
            } catch (error: Exception) {
                temp?.delete()
                // The phase becomes cancelled or error depending on the flag, so a cancel that
                // surfaces as a failed check shows up as cancelled.
                progress(if (cancelled) "cancelled" else "error", error = error.message ?: "Descarga fallida")
                promise.reject("FIRMWARE_DOWNLOAD", error)
            } finally {
                connection?.disconnect()
            }
        }, "AppagonFirmwareDownload").start()
    }

    @Synchronized
    fun upload(
        context: Context,
        address: String,
        token: String,
        handler: Handler,
        packetSize: Int,
        exchange: (ByteArray, (ByteArray?) -> Unit) -> Unit,
    ) {
        // Unlike download, upload throws on bad preconditions.
        check(!busy) { "Hay otra actualización en curso" }
        val current = bundle ?: error("Descarga el firmware completo primero")
        require(current.token == token && current.file.isFile) { "Descarga local no disponible" }
        val device = AppagonDevices.snapshots(context).firstOrNull { it.optString("address") == address }
            ?: error("Dispositivo no registrado")
        // readings.device holds a JSON string describing the board; its ota, otaprotocol, modelo,
        // version and otasize fields gate the upload. A missing otasize reads as 0 and rejects
        // every file.
        val info = JSONObject(device.getJSONObject("readings").optString("device", "{}"))
        require(device.optString("state") == "connected" && device.optString("transport") == "BLE") { "Conecta el dispositivo por BLE" }
        require(info.optBoolean("ota") && info.optInt("otaprotocol") == 1) { "Instala primero por USB el firmware compatible con OTA" }
        require(info.optString("modelo") == current.model && newer(current.version, info.optString("version"))) { "Modelo o versión no corresponde" }
        require(current.file.length() <= info.optLong("otasize")) { "El firmware no cabe en la partición OTA" }
        cancelled = false
        val input = FileInputStream(current.file)
        var sentBytes = 0
        // Each frame increments the counter before use, so the first frame carries the random
        // start plus one. After 65535 it wraps to 0.
        var counter = SecureRandom().nextInt(65_535)
        // Data frames spend 3 header bytes and 4 offset bytes, so a packet size of 244 leaves 237
        // payload bytes per block. Metadata pieces carry chunkSize minus 3 bytes.
        val chunkSize = packetSize.coerceIn(20, 244)
        progress("uploading", address, total = current.file.length())

        // Frame layout: opcode, then a 16-bit little-endian frame counter, then the payload.
        fun frame(opcode: Int, data: ByteArray): ByteArray {
            counter = (counter + 1) and 65_535
            return byteArrayOf(opcode.toByte(), counter.toByte(), (counter shr 8).toByte()) + data
        }

        // Records the failure, then sends opcode 5 with an empty payload and ignores any reply.
        fun fail(message: String) {
            input.close()
            progress(if (cancelled) "cancelled" else "error", address, sentBytes.toLong(), current.file.length(), message)
            exchange(frame(5, ByteArray(0))) {}
        }

        // Each frame waits for its reply before next() runs, so only one frame is in flight. Any
        // malformed, mismatched or error reply ends the transfer through fail().
        fun send(opcode: Int, data: ByteArray, next: () -> Unit) {
            if (cancelled) return fail("Actualización cancelada")
            exchange(frame(opcode, data)) { response ->
                try {
                    val parts = response?.toString(Charsets.US_ASCII)?.split(":", limit = 4)
                    // A reply reads "counter:status:bytes:message" and must echo the counter of
                    // the frame just sent, so a late reply to an earlier frame is rejected.
                    require(parts?.size == 4 && parts[0].toInt() == counter) { "Sin confirmación del ESP32" }
                    require(parts[1] != "error") { "ESP32: ${parts[3]}" }
                    // The status each opcode must receive: 1 header, 2 ready, 3 receiving, 4 done.
                    val expected = when (opcode) { 1 -> "header"; 2 -> "ready"; 3 -> "receiving"; 4 -> "done"; else -> "" }
                    // The byte count has already been advanced past this block, so the board must
                    // acknowledge the total bytes received, not the block's start.
                    require(parts[1] == expected && parts[2].toInt() == sentBytes) { "Confirmación de bloque incorrecta" }
                    next()
                } catch (error: Exception) {
                    fail(error.message ?: "Transferencia fallida")
                }
            }
        }

        fun dataBlock() {
            val buffer = ByteArray(chunkSize - 7)
            val read = input.read(buffer)
            // End of file: the stream is closed and opcode 4 asks the board to commit. Once done
            // is acknowledged, the code polls for the reboot.
            if (read < 0) {
                input.close()
                if (!cancelled) progress("committing", address, sentBytes.toLong(), current.file.length())
                send(4, ByteArray(0)) {
                    progress("restarting", address, sentBytes.toLong(), current.file.length())
                    val deadline = System.currentTimeMillis() + REBOOT_TIMEOUT_MS

                    // Re-reads the device snapshot every second through the handler until it is
                    // connected again and reports the bundle's model and version, or until the
                    // deadline records an error. An unparsable snapshot counts as not yet updated.
                    fun confirm() {
                        val refreshed = AppagonDevices.snapshots(context).firstOrNull { it.optString("address") == address }
                        val refreshedInfo = try {
                            JSONObject(refreshed?.optJSONObject("readings")?.optString("device", "{}") ?: "{}")
                        } catch (error: Exception) {
                            JSONObject()
                        }
                        if (
                            refreshed?.optString("state") == "connected" &&
                            refreshedInfo.optString("modelo") == current.model &&
                            refreshedInfo.optString("version") == current.version
                        ) {
                            progress("complete", address, current.file.length(), current.file.length())
                            return
                        }
                        if (System.currentTimeMillis() > deadline) {
                            return progress(
                                "error", address, error = "Firmware enviado, pero no se confirmó la nueva versión. Comprueba la placa.",
                            )
                        }
                        handler.postDelayed(::confirm, 1_000)
                    }

                    confirm()
                }
                return
            }
            // The offset is the block's start as 4 little-endian bytes: a start of 237 is sent as
            // ED 00 00 00.
            val start = sentBytes
            sentBytes += read
            send(3, byteArrayOf(start.toByte(), (start shr 8).toByte(), (start shr 16).toByte(), (start shr 24).toByte()) + buffer.copyOf(read)) {
                progress("uploading", address, sentBytes.toLong(), current.file.length())
                // The next block is posted rather than called directly, so each block starts on a
                // fresh handler turn. A read failure there goes to fail().
                handler.post { try { dataBlock() } catch (error: Exception) { fail(error.message ?: "Lectura local fallida") } }
            }
        }

        val metadata =
            "BEGIN|${current.file.length()}|${current.sha}|${current.model}|${current.version}".toByteArray(Charsets.US_ASCII)

        // Sends the metadata in pieces of chunkSize minus 3 bytes, using opcode 1 for every piece
        // but the last, which uses opcode 2. With 100 bytes and a packet size of 20, pieces end at
        // 17, 34, 51, 68, 85 and 100, so five frames use opcode 1 and the last uses 2. sentBytes
        // is still 0 in these replies.
        fun begin(index: Int) {
            val end = (index + chunkSize - 3).coerceAtMost(metadata.size)
            send(if (end == metadata.size) 2 else 1, metadata.copyOfRange(index, end)) {
                if (end == metadata.size) dataBlock() else handler.post { begin(end) }
            }
        }
        begin(0)
    }

    /**
     * Ties the download token to the verified file, its model and version, and its lowercase
     * SHA-256 hex, which upload() sends in the BEGIN metadata.
     */
    data class Bundle(
        val token: String,
        val file: File,
        val model: String,
        val version: String,
        val sha: String,
    )
}
