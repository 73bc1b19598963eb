/*
 * The start: runs the app under Robolectric with a script of steps, one JSON array a line (blank
 * lines and # comments skipped), given by -Dscript (default: examples/example.txt), and prints each
 * step followed by its outcome and what the host saw.
 */
package com.pelmevo.registroluz.start

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppagonStart {
  @Test
  fun run() {
    val script = File(System.getProperty("script") ?: "examples/example.txt")
    val host = AppagonHost(script.absoluteFile.parentFile)
    host.start()
    println("start: activity resumed")
    host.report().forEach { println("  $it") }
    script.readLines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
      println(line)
      host.step(line).forEach { println("  $it") }
    }
    host.stop()
  }
}
