/*
 * Stand-in for React Native's bridge contexts, module base and Promise (outside code; see README).
 * What the JavaScript side would receive through RCTEventEmitter is kept in order by the context's
 * JSEventReceiver.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import com.facebook.react.uimanager.events.RCTEventEmitter

open class ReactContext(base: Context) : ContextWrapper(base) {
  var currentActivity: Activity? = null

  open val jsEventReceiver = JSEventReceiver()

  fun <T> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(jsEventReceiver)

  /** The UI queue is the main looper. */
  fun runOnUiQueueThread(runnable: Runnable) {
    Handler(Looper.getMainLooper()).post(runnable)
  }
}

class ReactApplicationContext(base: Context) : ReactContext(base)

/** The JavaScript side's receiver of view events: each (target id, event name, params) it is sent. */
class JSEventReceiver : RCTEventEmitter {
  val events = mutableListOf<Triple<Int, String, WritableMap?>>()

  override fun receiveEvent(targetTag: Int, eventName: String, params: WritableMap?) {
    events.add(Triple(targetTag, eventName, params))
  }
}

interface NativeModule {
  fun getName(): String
}

abstract class ReactContextBaseJavaModule(
  private val reactApplicationContext: ReactApplicationContext,
) : NativeModule {
  protected val currentActivity: Activity?
    get() = reactApplicationContext.currentActivity
}

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}

@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod
