/* Stand-in for React Native's Arguments and WritableMap (outside code; see README): a plain map. */
package com.facebook.react.bridge

interface WritableMap {
  fun putDouble(key: String, value: Double)
}

class JavaOnlyMap : HashMap<String, Any?>(), WritableMap {
  override fun putDouble(key: String, value: Double) {
    put(key, value)
  }
}

object Arguments {
  @JvmStatic fun createMap(): WritableMap = JavaOnlyMap()
}
