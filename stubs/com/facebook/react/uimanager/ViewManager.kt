/*
 * Stand-in for React Native's view managers and themed context (outside code; see README). The
 * themed context sends view events to its application context's JavaScript receiver.
 */
package com.facebook.react.uimanager

import android.content.Context
import android.view.View
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

abstract class ViewManager<T : View> {
  abstract fun getName(): String

  abstract fun createViewInstance(reactContext: ThemedReactContext): T

  /** Native event names mapped to the JavaScript props that receive them. */
  open fun getExportedCustomDirectEventTypeConstants(): Map<String, Any>? = null
}

abstract class SimpleViewManager<T : View> : ViewManager<T>()

class ThemedReactContext(
  val reactApplicationContext: ReactApplicationContext,
  base: Context,
) : ReactContext(base) {
  override val jsEventReceiver get() = reactApplicationContext.jsEventReceiver
}
