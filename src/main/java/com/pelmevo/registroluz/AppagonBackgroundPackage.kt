/*
 * Hands React Native a list holding a single AppagonBackgroundModule, built on the bridge's
 * application context, whenever the bridge asks this package for its native modules.
 */
package com.pelmevo.registroluz

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.pelmevo.registroluz.appagon.AppagonBackgroundModule

/** Registers the AppagonBackground module with React Native. */
class AppagonBackgroundPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(AppagonBackgroundModule(reactContext))
}
