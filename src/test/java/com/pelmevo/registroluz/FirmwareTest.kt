/*
 * Checks the firmware flow. Images written to the test folder are served over HTTP by the host and
 * downloaded with size and SHA-256 checks, or refused for bad metadata or content. They are then
 * uploaded to a simulated board whose reported version changes. firmwareStatus returns JSON text
 * whose phase field the tests follow.
 */
package com.pelmevo.registroluz

import com.pelmevo.registroluz.appagon.AppagonFirmware
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class FirmwareTest : AppagonTestBase() {
  private val info = JSONObject("""{"modelo":"APPAGON-S3","version":"1.0.0","ota":true,"otaprotocol":1,"otasize":65536}""")

  /** An ESP32 application image for model and version, served at {files}/name. */
  private fun image(name: String, version: String = "1.1.0", first: Int = 0xE9): String {
    // The image is a first byte, 40 zero bytes, 500 patterned bytes and a trailer naming model and
    // version. A trailer version other than the requested one is refused, as other.bin shows.
    val bytes = byteArrayOf(first.toByte()) + ByteArray(40) + ByteArray(500) { (it * 7).toByte() } +
      "APPAGON_OTA_V1|APPAGON-S3|$version|END".toByteArray()
    File(files, name).writeBytes(bytes)
    // Returns the lowercase hex SHA-256 of the bytes, the form download is given.
    return MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
  }

  private fun download(name: String, sha: String?, version: String = "1.1.0") =
    call("firmwareDownload", "APPAGON-S3", version, "${host.serve(files)}/$name", sha, 65536.0)

  private fun phase() = JSONObject(call("firmwareStatus") as String).getString("phase")

  @Test
  fun downloadChecksTheImageAndReturnsAToken() {
    val sha = image("good.bin")
    val token = download("good.bin", sha) as String
    assertEquals("downloaded", phase())
    assertEquals(token, JSONObject(call("firmwareStatus") as String).getString("token"))
    assertNull(call("firmwareCancel"))
  }

  @Test
  fun badMetadataAndImagesAreRefused() {
    val sha = image("good.bin")
    image("other.bin", version = "1.2.0")
    image("foreign.bin", first = 0x7F)
    // A size of zero and a digest that is not 64 hex characters both fail the metadata check.
    assertEquals("reject FIRMWARE_METADATA Datos de firmware no válidos",
      call("firmwareDownload", "APPAGON-S3", "1.1.0", "http://localhost/good.bin", null, 0.0))
    assertEquals("reject FIRMWARE_METADATA Datos de firmware no válidos", download("good.bin", "abc"))
    // A well-formed digest that differs from the file's is refused.
    assertEquals("reject FIRMWARE_DOWNLOAD El SHA-256 no coincide", download("good.bin", "0".repeat(64)))
    assertTrue((download("other.bin", null) as String).startsWith("reject FIRMWARE_DOWNLOAD El binario no corresponde"))
    assertEquals("reject FIRMWARE_DOWNLOAD No es el .ino.bin de una aplicación ESP32", download("foreign.bin", null))
    assertEquals("reject FIRMWARE_DOWNLOAD Descarga HTTP 404", download("missing.bin", null))
    assertEquals("error", phase())
  }

  @Test
  fun versionsCompareByNumericParts() {
    // Parts compare as numbers, so 1.10 beats 1.9, and a non-numeric part throws.
    assertTrue(AppagonFirmware.newer("1.10", "1.9"))
    assertFalse(AppagonFirmware.newer("1.2", "1.2.0"))
    assertThrows(IllegalArgumentException::class.java) { AppagonFirmware.newer("1.2.x", "1.0") }
  }

  @Test
  fun uploadInstallsTheNewVersionOnTheBoard() {
    board(info = info)
    val token = download("good.bin", image("good.bin")) as String
    // A token other than the one download returned is refused.
    assertEquals("reject FIRMWARE_START Descarga local no disponible", call("firmwareStart", BOARD, "otro"))
    assertNull(call("firmwareStart", BOARD, token))
    val phases = mutableListOf<String>()
    // Polls for six seconds in 100 ms steps, recording each phase.
    repeat(60) {
      host.advance(100)
      phases += phase()
      if (phases.last() == "restarting" && "refused" !in phases) {
        // Cancel is refused once the board is restarting; it is tried only the first time that
        // phase is seen.
        assertTrue((call("firmwareCancel") as String).startsWith("reject FIRMWARE_CANCEL"))
        phases += "refused"
      }
    }
    assertEquals("complete", phases.last())
    assertTrue("refused" in phases)
    // When the upload completes, the board reports the new version in its device reading.
    assertEquals("1.1.0", JSONObject(status().getJSONArray("peers").getJSONObject(0).getJSONObject("readings").getString("device")).getString("version"))
  }
}
