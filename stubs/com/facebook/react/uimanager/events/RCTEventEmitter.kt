/* Stand-in for React Native's RCTEventEmitter, the JavaScript module that takes view events (outside code; see README). */
package com.facebook.react.uimanager.events

import com.facebook.react.bridge.WritableMap

interface RCTEventEmitter {
  fun receiveEvent(targetTag: Int, eventName: String, params: WritableMap?)
}
