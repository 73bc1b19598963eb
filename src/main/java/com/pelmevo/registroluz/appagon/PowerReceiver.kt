/*
 * Turns charger connect and disconnect broadcasts into on and off events stored through
 * AppagonStore.
 */
package com.pelmevo.registroluz.appagon

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Registrado dinámicamente por AppagonPowerService. */
class PowerReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // Nothing is recorded unless auto-detection is on, and while BLE capture is enabled these
    // broadcasts are ignored.
    if (!AppagonStore.isAutoDetectEnabled(context) || AppagonStore.isBleCaptureEnabled(context)) {
      return
    }
    when (intent.action) {
      Intent.ACTION_POWER_CONNECTED -> AppagonStore.addPowerEvent(context, "on")
      Intent.ACTION_POWER_DISCONNECTED -> AppagonStore.addPowerEvent(context, "off")
    }
  }
}
