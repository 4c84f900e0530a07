/*
 * Stand-in for React Native's ReactActivityDelegate (outside code; see README). No JavaScript engine
 * runs on a JVM, so it plays only the host's native part: it takes the ReactApplication's host, makes
 * one ReactApplicationContext with the current activity, initialises Fresco and creates every listed
 * package's native modules and view managers.
 */
package com.facebook.react

import android.app.Activity
import android.os.Bundle
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.MemoryChunkType
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

open class ReactActivityDelegate(private val activity: Activity, val mainComponentName: String?) {
  lateinit var reactApplicationContext: ReactApplicationContext
    private set
  lateinit var nativeModules: List<NativeModule>
    private set
  lateinit var viewManagers: List<ViewManager<*>>
    private set

  open fun onCreate(savedInstanceState: Bundle?) {
    val host = (activity.application as ReactApplication).reactNativeHost
    reactApplicationContext = ReactApplicationContext(activity.applicationContext)
    reactApplicationContext.currentActivity = activity
    if (!Fresco.hasBeenInitialized()) {
      // Java heap buffers: the default memory chunks need a native library.
      Fresco.initialize(
        reactApplicationContext,
        ImagePipelineConfig.newBuilder(reactApplicationContext)
          .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
          .build(),
      )
    }
    val packages = host.getPackages()
    nativeModules = packages.flatMap { it.createNativeModules(reactApplicationContext) }
    viewManagers = packages.flatMap { it.createViewManagers(reactApplicationContext) }
  }
}
