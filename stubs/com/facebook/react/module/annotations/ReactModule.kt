/* Stand-in for React Native's ReactModule annotation (outside code; see README). */
package com.facebook.react.module.annotations

@Target(AnnotationTarget.CLASS)
annotation class ReactModule(val name: String)
