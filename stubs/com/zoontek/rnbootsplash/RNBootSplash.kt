/*
 * Stand-in for react-native-bootsplash's RNBootSplash (outside code; see README): the library needs
 * the real React Native and AppCompat. init applies the boot theme, so its window background, the
 * splash, shows while the app starts.
 */
package com.zoontek.rnbootsplash

import android.app.Activity

object RNBootSplash {
  @JvmStatic
  fun init(activity: Activity, themeResId: Int) {
    activity.setTheme(themeResId)
  }
}
