package com.dalmefen.airpiggyapp

import android.os.Looper
import com.facebook.react.ReactActivity
import com.facebook.react.bridge.Promise
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts the app as Android does and hands back the activity, whose delegate holds the host's parts. */
fun startApp(): ReactActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** A JavaScript promise: settles once, and is awaited while the main looper (the UI queue) runs. */
class TestPromise : Promise {
  private val settled = CountDownLatch(1)
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) {
    this.value = value
    settled.countDown()
  }

  override fun reject(code: String, message: String?) {
    this.code = code
    settled.countDown()
  }

  override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)

  fun await(): TestPromise {
    repeat(1000) {
      if (settled.await(10, TimeUnit.MILLISECONDS)) return this
      shadowOf(Looper.getMainLooper()).idle()
    }
    fail("the promise never settled")
    return this
  }
}
