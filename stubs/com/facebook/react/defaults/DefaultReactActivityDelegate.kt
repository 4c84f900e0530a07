/* Stand-in for React Native's default delegate and new-architecture switch (outside code; see README). */
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

open class DefaultReactActivityDelegate(
  activity: ReactActivity,
  mainComponentName: String,
  val fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)

object DefaultNewArchitectureEntryPoint {
  /** Off: the stand-in loads no Fabric renderer. */
  val fabricEnabled: Boolean = false
}
