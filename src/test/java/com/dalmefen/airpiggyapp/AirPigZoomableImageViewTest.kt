/*
 * Checks AirPigZoomableImageView through its manager under Robolectric. The view is made with a
 * themed context, given id TAG and laid out at 400 by 400, and its first child, a
 * SimpleDraweeView, carries the zoom as scale and translation. Touch sequences are built as
 * MotionEvents and dispatched to the view. The main looper then runs on for a second. Events sent
 * to JavaScript are read from the application context's receiver as (id, name, params) triples,
 * newest last.
 */
package com.dalmefen.airpiggyapp

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.MotionEvent.PointerCoords
import android.view.MotionEvent.PointerProperties
import android.widget.FrameLayout
import com.facebook.drawee.drawable.ScalingUtils.ScaleType
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.react.uimanager.ThemedReactContext
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AirPigZoomableImageViewTest {
  private lateinit var manager: AirPigZoomableImageManager
  private lateinit var view: AirPigZoomableImageView
  private lateinit var image: SimpleDraweeView
  private lateinit var events: List<Triple<Int, String, Any?>>
  /**
   * The path is relative to the module directory, where Gradle runs unit tests.
   */
  private val logo = File("src/main/res/drawable/bootsplash_logo.png")

  /** React Native's UI side: the view made through the start's manager, tagged, laid out at 400 by 400. */
  @Before
  fun show() {
    val activity = startApp()
    val delegate = activity.reactActivityDelegate
    manager = delegate.viewManagers.single() as AirPigZoomableImageManager
    view = manager.createViewInstance(ThemedReactContext(delegate.reactApplicationContext, activity))
    view.id = TAG
    activity.setContentView(view, FrameLayout.LayoutParams(400, 400))
    // Runs the posted layout so the child image exists and is sized before tests touch it.
    shadowOf(Looper.getMainLooper()).idle()
    image = view.getChildAt(0) as SimpleDraweeView
    events = delegate.reactApplicationContext.jsEventReceiver.events
  }

  /**
   * Advances the main looper one second, so work the view posted or delayed has run before
   * assertions.
   */
  private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

  /** One touch sequence; each step is an action and its pointers' (x, y), 50 ms apart. */
  private fun touch(vararg steps: Pair<Int, List<Pair<Float, Float>>>) {
    val down = SystemClock.uptimeMillis()
    steps.forEachIndexed { i, (action, points) ->
      val properties = Array(points.size) { PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
      val coords = Array(points.size) { PointerCoords().apply { x = points[it].first; y = points[it].second; pressure = 1f; size = 1f } }
      // All steps share one down time; each pointer's id is its position in the list.
      val event = MotionEvent.obtain(down, down + 50L * i, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
      view.dispatchTouchEvent(event)
      event.recycle()
    }
    settle()
  }

  private fun tap(x: Float, y: Float) = touch(MotionEvent.ACTION_DOWN to listOf(x to y), MotionEvent.ACTION_UP to listOf(x to y))

  private fun doubleTap(x: Float, y: Float) =
    touch(
      MotionEvent.ACTION_DOWN to listOf(x to y),
      MotionEvent.ACTION_UP to listOf(x to y),
      MotionEvent.ACTION_DOWN to listOf(x to y),
      MotionEvent.ACTION_UP to listOf(x to y),
    )

  /** Two fingers on a horizontal line through y = 200, centred on x = 200, spread from one span to the next. */
  private fun pinch(vararg spans: Float) {
    // For span 360 the fingers sit at x 20 and 380.
    val at = { span: Float -> listOf(200 - span / 2 to 200f, 200 + span / 2 to 200f) }
    touch(
      MotionEvent.ACTION_DOWN to at(spans.first()).take(1),
      SECOND_POINTER_DOWN to at(spans.first()),
      *spans.drop(1).map { MotionEvent.ACTION_MOVE to at(it) }.toTypedArray(),
      SECOND_POINTER_UP to at(spans.last()),
      MotionEvent.ACTION_UP to at(spans.last()).take(1),
    )
  }

  private fun assertTransform(scale: Float, translateX: Float, translateY: Float) {
    assertEquals(scale, image.scaleX, 0.001f)
    assertEquals(scale, image.scaleY, 0.001f)
    assertEquals(translateX, image.translationX, 0.01f)
    assertEquals(translateY, image.translationY, 0.01f)
  }

  private fun lastScale(): Double {
    // Fails unless the newest event is topScaleChange for this view.
    val (target, name, params) = events.last()
    assertEquals(TAG to "topScaleChange", target to name)
    return (params as Map<*, *>)["scale"] as Double
  }

  @Test
  fun showsALocalImageGivenAsAPathOrAFileUri() {
    for (uri in listOf(logo.absolutePath, "file://" + logo.absolutePath)) {
      manager.setUri(view, uri)
      // Each new uri first reports scale 1.0.
      assertEquals(1.0, lastScale(), 0.0)
      // Fresco decodes off the main thread, so this polls up to 500 times, 10 ms apart, for the
      // image.
      repeat(500) { if (!image.hierarchy.hasImage()) Thread.sleep(10).also { settle() } }
      assertTrue(image.hierarchy.hasImage())
      // Clears the image before the next form is tried.
      manager.setUri(view, null)
    }
  }

  @Test
  fun resizeModesPickTheScaleType() {
    for ((mode, type) in listOf("cover" to ScaleType.CENTER_CROP, "stretch" to ScaleType.FIT_XY, "center" to ScaleType.CENTER_INSIDE, "contain" to ScaleType.FIT_CENTER)) {
      manager.setResizeMode(view, mode)
      assertEquals(type, image.hierarchy.actualImageScaleType)
    }
  }

  @Test
  fun doubleTapZoomsAtThePointThenResets() {
    doubleTap(100f, 50f)
    // For a tap at p the expected translation is p − p·scale: 100 − 200 = −100 and 50 − 100 = −50.
    assertTransform(2f, 100 - 100 * 2f, 50 - 50 * 2f)
    assertEquals(2.0, lastScale(), 0.0)

    // A double tap while zoomed returns to scale 1, wherever it lands.
    doubleTap(300f, 300f)
    assertTransform(1f, 0f, 0f)
    assertEquals(1.0, lastScale(), 0.0)

    manager.setDoubleTapScale(view, 6f)
    // A double-tap scale of 6 ends at 4.
    doubleTap(0f, 0f)
    assertTransform(4f, 0f, 0f)
  }

  @Test
  fun singleTapReachesJavaScriptOnlyWhileUnzoomed() {
    tap(10f, 10f)
    // An unzoomed tap reaches JavaScript with empty params.
    assertEquals(Triple(TAG, "topSingleTap", emptyMap<String, Any?>()), events.last())

    doubleTap(0f, 0f)
    // Tapping while zoomed resets to scale 1 instead, and no second topSingleTap is sent.
    tap(10f, 10f)
    assertTransform(1f, 0f, 0f)
    assertEquals(1, events.count { it.second == "topSingleTap" })
  }

  @Test
  fun pinchScalesAboutTheFocusClampsAndSnapsBack() {
    // The first move only starts the gesture, so scale runs from span 240 to 360: 360 / 240 = 1.5
    // about focus 200, giving 200 − 300 = −100.
    pinch(200f, 240f, 360f)
    assertTransform(1.5f, 200 - 200 * 1.5f, 200 - 200 * 1.5f)
    assertEquals(1.5, lastScale(), 0.0001)

    // From 1.5 the spread would reach 1400 / 240 × 1.5 = 8.75, capped at 4; the content point
    // under the focus, (200 + 100) / 1.5 = 200, stays put, so translation is 200 − 800 = −600.
    pinch(200f, 240f, 1400f)
    assertTransform(4f, 200 - (200 - -100f) * 4 / 1.5f, 200 - (200 - -100f) * 4 / 1.5f)

    // Shrinking below 1 snaps back to scale 1 with no offset, and no reported scale drops under
    // 1.0.
    pinch(1200f, 1160f, 180f)
    assertTransform(1f, 0f, 0f)
    assertTrue(events.all { (it.third as Map<*, *>)["scale"] as Double >= 1.0 })

    // A one-pixel change of spread leaves the view unscaled.
    pinch(200f, 240f, 241f)
    assertTransform(1f, 0f, 0f)
  }

  @Test
  fun oneFingerDragPansOnlyWhileZoomedFromWhereTheFingerIs() {
    val drag = arrayOf(
      MotionEvent.ACTION_DOWN to listOf(100f to 100f),
      MotionEvent.ACTION_MOVE to listOf(130f to 150f),
      MotionEvent.ACTION_UP to listOf(130f to 150f),
    )
    // At scale 1 the drag moves nothing.
    touch(*drag)
    assertTransform(1f, 0f, 0f)

    doubleTap(0f, 0f)
    // Zoomed 2× at the corner, the same drag moves the image by the finger's 30 and 50.
    touch(*drag)
    assertTransform(2f, 30f, 50f)

    // A new reset key returns to scale 1 before the two-finger pinch.
    manager.setResetKey(view, "a")
    val spread = listOf(20f to 200f, 380f to 200f)
    // Fingers at 100 and 300 start at span 200, the move to 240 starts scaling, and 360 gives 1.5
    // about x 200.
    touch(
      MotionEvent.ACTION_DOWN to listOf(100f to 200f),
      SECOND_POINTER_DOWN to listOf(100f to 200f, 300f to 200f),
      MotionEvent.ACTION_MOVE to listOf(80f to 200f, 320f to 200f),
      MotionEvent.ACTION_MOVE to spread,
      MotionEvent.ACTION_POINTER_UP to spread,
      MotionEvent.ACTION_MOVE to listOf(390f to 210f),
      MotionEvent.ACTION_UP to listOf(390f to 210f),
    )
    // After the first finger lifts, the other one's move from (380, 200) to (390, 210) adds 10 to
    // each translation: −100 + 10.
    assertTransform(1.5f, 200 - 200 * 1.5f + 10, 200 - 200 * 1.5f + 10)
  }

  @Test
  fun settersClampTheLimitsAndResetKeyResets() {
    // A minimum of 0.05 is raised to 0.1, and the reset reports that minimum.
    manager.setMinScale(view, 0.05f)
    manager.setResetKey(view, "a")
    assertEquals(0.1, lastScale(), 0.0001)

    // Raising the minimum to 1 while at 0.1 reports 1.0.
    manager.setMinScale(view, 1f)
    assertEquals(1.0, lastScale(), 0.0)
    // A maximum below the minimum keeps a double tap at 1.0.
    manager.setMaxScale(view, 0.5f)
    doubleTap(0f, 0f)
    assertEquals(1.0, lastScale(), 0.0)

    manager.setMaxScale(view, 4f)
    // A double-tap scale under the minimum also stays at 1.0.
    manager.setDoubleTapScale(view, 0.5f)
    doubleTap(0f, 0f)
    assertEquals(1.0, lastScale(), 0.0)

    manager.setDoubleTapScale(view, 3f)
    doubleTap(0f, 0f)
    // Changing the reset key from "a" to "b" undoes the 3× zoom.
    manager.setResetKey(view, "b")
    assertTransform(1f, 0f, 0f)

    assertEquals(
      mapOf("topSingleTap" to mapOf("registrationName" to "onSingleTap"), "topScaleChange" to mapOf("registrationName" to "onScaleChange")),
      manager.getExportedCustomDirectEventTypeConstants(),
    )
  }

  private companion object {
    const val TAG = 7
    /**
     * Pointer index 1 sits in the action's index bits, so the second finger goes down or up rather
     * than the first.
     */
    const val SECOND_POINTER_DOWN = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
    const val SECOND_POINTER_UP = MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
  }
}
