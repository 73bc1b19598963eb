/*
 * Allows background work only when account_active is set and allow_background or ble_foreground is
 * true; both of those default to true when unset.
 */
package com.pelmevo.registroluz.appagon

import android.content.Context

object AppagonRuntime {
  fun allowed(context: Context): Boolean {
    val prefs = context.getSharedPreferences("appagon_background", Context.MODE_PRIVATE)
    return prefs.getBoolean("account_active", false) &&
      (prefs.getBoolean("allow_background", true) || prefs.getBoolean("ble_foreground", true))
  }
}
