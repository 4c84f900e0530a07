/*
 * Starts the app as Android would and checks what launch sets up. That is the boot theme, whose
 * window background is the splash drawable, and the main component name. It also covers the one
 * native module, the one view manager and the activity recorded as current in the React context.
 */
package com.dalmefen.airpiggyapp

import android.util.TypedValue
import com.facebook.react.defaults.DefaultReactActivityDelegate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

  @Test
  fun startShowsTheSplashAndBuildsTheAppsNativeParts() {
    val activity = startApp()

    assertEquals(R.style.BootTheme, shadowOf(activity).callGetThemeResId())
    val background = TypedValue()
    activity.theme.resolveAttribute(android.R.attr.windowBackground, background, true)
    assertEquals(R.drawable.bootsplash, background.resourceId)

    val delegate = activity.reactActivityDelegate as DefaultReactActivityDelegate
    assertEquals("airpiggy", delegate.mainComponentName)
    assertEquals(listOf("AirPigMedia"), delegate.nativeModules.map { it.getName() })
    assertEquals(listOf("AirPigZoomableImageView"), delegate.viewManagers.map { it.getName() })
    assertEquals(activity, delegate.reactApplicationContext.currentActivity)
  }
}
