/*
 * Polls the stored "ble_pong_count" every 100 ms on the service handler until it exceeds the count
 * taken before, then cancels the timeout and reports success.
 */
package com.pelmevo.registroluz.appagon

import android.content.Context
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicBoolean

class AppagonPingPoll(
    private val settled: AtomicBoolean,
    private val service: AppagonBleService,
    private val before: Long,
    private val timeout: ScheduledFuture<*>,
    private val finish: (Boolean) -> Unit
) : Runnable {
    override fun run() {
        // Once settled is true the loop ends without calling finish.
        if (settled.get()) return

        val observed = service.getSharedPreferences("appagon_background", Context.MODE_PRIVATE)
            .getLong("ble_pong_count", 0)
        if (observed > before) {
            // cancel(false) does not interrupt a timeout task that is already running.
            timeout.cancel(false)
            finish(true)
        } else {
            service.handler.postDelayed(this, 100)
        }
    }
}
