/*
 * Hosts React Native; the host's package list, only AirPigPackage, decides which native modules
 * and view managers the app gets.
 */
package com.dalmefen.airpiggyapp

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : ReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(AirPigPackage())
      }
}
