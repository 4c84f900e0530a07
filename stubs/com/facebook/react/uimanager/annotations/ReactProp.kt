/* Stand-in for React Native's ReactProp annotation (outside code; see README). */
package com.facebook.react.uimanager.annotations

@Target(AnnotationTarget.FUNCTION)
annotation class ReactProp(val name: String, val defaultFloat: Float = 0f)
