/*
 * Gives React Native the host it asks the application for. The host's package list holds only
 * AppagonBackgroundPackage, so that is the one native package the JavaScript side can reach.
 */
package com.pelmevo.registroluz

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class MainApplication : Application(), ReactApplication {
  private val host = object : ReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> = listOf(AppagonBackgroundPackage())
  }

  override fun getReactNativeHost(): ReactNativeHost = host
}
