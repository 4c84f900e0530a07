/*
 * Stand-in for the WeChat open SDK's React Native module (outside code; see README): the WeChat app
 * and its sign-in and payment service can't be had. handleWXIntent keeps each intent that WeChat's
 * callback activities hand to it, for the JavaScript side to read.
 */
package com.wechatopensdk

import android.content.Intent

object WechatOpensdkModule {
  val handledIntents = mutableListOf<Intent>()

  @JvmStatic
  fun handleWXIntent(intent: Intent) {
    handledIntents.add(intent)
  }
}
