/* Stand-in for React Native's ReactApplication, ReactNativeHost and ReactPackage (outside code; see README). */
package com.facebook.react

import android.app.Application
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
}

abstract class ReactNativeHost(val application: Application) {
  /** The packages whose native modules and view managers the app's React instance gets. */
  abstract fun getPackages(): List<ReactPackage>
}

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>

  fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*>>
}
