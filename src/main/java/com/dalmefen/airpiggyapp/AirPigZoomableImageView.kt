/*
 * Shows a single image that the user can pinch-zoom, double-tap-zoom and pan, and reports taps and
 * scale changes to React Native JavaScript. A Fresco drawee fills the frame, and all zoom state
 * lives in currentScale and currentTranslateX/Y, which applyTransform copies onto the child as
 * scale and translation. Touches go through onTouchEvent to a ScaleGestureDetector for pinches and
 * a GestureDetector for taps, and single-finger drags are handled directly on ACTION_MOVE. The
 * setters clamp the zoom limits, and changing the image or minScale resets the view to unzoomed.
 */
package com.dalmefen.airpiggyapp

import android.content.Context
import android.net.Uri
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.FrameLayout
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.RCTEventEmitter
import java.io.File
import kotlin.math.max

class AirPigZoomableImageView(context: Context) : FrameLayout(context) {
  private val imageView = SimpleDraweeView(context).apply {
    hierarchy = GenericDraweeHierarchyBuilder(context.resources)
      .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
      .build()
    // A top-left pivot means a content point p is drawn at translate + p * scale, which the
    // focus-point formulas in onScale and zoomAt depend on.
    pivotX = 0f
    pivotY = 0f
  }

  private val scaleDetector: ScaleGestureDetector
  private val gestureDetector: GestureDetector

  private var minScale = 1f
  private var maxScale = 4f
  private var doubleTapScale = 2f
  private var currentScale = 1f
  private var currentTranslateX = 0f
  private var currentTranslateY = 0f
  private var lastTouchX = 0f
  private var lastTouchY = 0f
  private var isPinching = false
  private val unzoomedScaleLimit: Float
    get() = max(MIN_ZOOMED_SCALE, minScale * MIN_ZOOMED_SCALE)

  init {
    scaleDetector =
        ScaleGestureDetector(
            context,
            object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
              override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                isPinching = true
                parent?.requestDisallowInterceptTouchEvent(true)
                return true
              }

              override fun onScale(detector: ScaleGestureDetector): Boolean {
                val oldScale = currentScale
                // The pinch factor multiplies the running scale and is clamped, so with maxScale 4
                // and a scale of 3.5, a factor of 1.5 gives 4, not 5.25.
                currentScale = (currentScale * detector.scaleFactor).coerceIn(minScale, maxScale)

                // Keep the gesture focus point fixed on screen while scaling.
                val scaleChange = currentScale / oldScale
                // With focusX 100, translate 0 and a change from 1 to 2, the new translate is 100
                // - 100 * 2 = -100, and content point 100 is then drawn at -100 + 100 * 2 = 100,
                // so it stays under the fingers.
                currentTranslateX =
                    detector.focusX - (detector.focusX - currentTranslateX) * scaleChange
                currentTranslateY =
                    detector.focusY - (detector.focusY - currentTranslateY) * scaleChange
                applyTransform()
                dispatchScaleChange()
                return true
              }

              override fun onScaleEnd(detector: ScaleGestureDetector) {
                isPinching = false
                // A pinch that ends at or below the unzoomed threshold snaps back to minScale and
                // clears any leftover offset.
                if (currentScale <= unzoomedScaleLimit) {
                  resetTransform()
                }
              }
            },
        )

    gestureDetector =
        GestureDetector(
            context,
            object : GestureDetector.SimpleOnGestureListener() {
              // Returning true on down is needed for the detector to keep tracking the gesture and
              // report taps and double taps.
              override fun onDown(event: MotionEvent): Boolean = true

              // Only taps made while unzoomed reach JavaScript; a tap while zoomed just resets the
              // view.
              override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
                if (currentScale <= unzoomedScaleLimit) {
                  dispatchSingleTap()
                } else {
                  resetTransform()
                }
                return true
              }

              override fun onDoubleTap(event: MotionEvent): Boolean {
                if (currentScale > unzoomedScaleLimit) {
                  resetTransform()
                } else {
                  // The clamp is applied again here because doubleTapScale was checked only
                  // against minScale when it was set, and maxScale can be lowered later.
                  zoomAt(event.x, event.y, doubleTapScale.coerceIn(minScale, maxScale))
                }
                return true
              }
            },
        )

    clipChildren = true
    clipToPadding = true
    isClickable = true
    addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
  }

  fun setUri(uri: String?) {
    if (uri.isNullOrBlank()) {
      // The cast picks the Uri overload of setImageURI, since a bare null would match more than
      // one overload.
      imageView.setImageURI(null as Uri?)
    } else {
      imageView.setImageURI(parseImageUri(uri.trim()))
    }
    // Every new source starts unzoomed and centred.
    resetTransform()
  }

  fun setResizeMode(resizeMode: String?) {
    val scaleType =
        when (resizeMode) {
          "cover" -> ScalingUtils.ScaleType.CENTER_CROP
          "stretch" -> ScalingUtils.ScaleType.FIT_XY
          "center" -> ScalingUtils.ScaleType.CENTER_INSIDE
          else -> ScalingUtils.ScaleType.FIT_CENTER
        }
    imageView.hierarchy.actualImageScaleType = scaleType
  }

  fun setMinScale(scale: Float) {
    // minScale is never below 0.1, and a current scale that now falls under it is reset to the new
    // minimum.
    minScale = max(0.1f, scale)
    if (currentScale < minScale) {
      resetTransform()
    }
  }

  fun setMaxScale(scale: Float) {
    // The floor is whatever minScale is at call time, so the order in which the setters run
    // affects the result.
    maxScale = max(minScale, scale)
  }

  fun setDoubleTapScale(scale: Float) {
    doubleTapScale = max(minScale, scale)
  }

  fun resetByKey() {
    resetTransform()
  }

  override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
    // Multi-touch, or any touch while zoomed, is taken from the child so that this view's own
    // handler sees the whole gesture.
    return event.pointerCount > 1 || currentScale > unzoomedScaleLimit
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    val shouldCaptureGesture = event.pointerCount > 1 || currentScale > unzoomedScaleLimit
    // While zoomed or pinching, ancestors such as scroll containers are kept from stealing the
    // gesture; unzoomed one-finger swipes are left to them.
    parent?.requestDisallowInterceptTouchEvent(shouldCaptureGesture)

    // The scale detector runs first, so isPinching is already updated by its callbacks before the
    // ACTION_MOVE check below.
    scaleDetector.onTouchEvent(event)
    gestureDetector.onTouchEvent(event)

    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        // This sets the origin for the pan deltas computed on the following moves.
        lastTouchX = event.x
        lastTouchY = event.y
      }
      MotionEvent.ACTION_POINTER_DOWN -> {
        parent?.requestDisallowInterceptTouchEvent(true)
      }
      MotionEvent.ACTION_POINTER_UP -> {
        // The pan origin moves to a finger that stays down, so a drag after a pinch doesn't jump.
        val remaining = if (event.actionIndex == 0) 1 else 0
        lastTouchX = event.getX(remaining)
        lastTouchY = event.getY(remaining)
      }
      MotionEvent.ACTION_MOVE -> {
        // Panning needs exactly one finger, no pinch in progress and a zoomed state, and each move
        // shifts the image by the distance since the last handled point.
        if (!isPinching && event.pointerCount == 1 && currentScale > unzoomedScaleLimit) {
          currentTranslateX += event.x - lastTouchX
          currentTranslateY += event.y - lastTouchY
          lastTouchX = event.x
          lastTouchY = event.y
          applyTransform()
        }
      }
      MotionEvent.ACTION_UP,
      MotionEvent.ACTION_CANCEL -> {
        // After release, ancestors stay blocked only while the image is still zoomed.
        parent?.requestDisallowInterceptTouchEvent(currentScale > unzoomedScaleLimit)
      }
    }

    return true
  }

  override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
    super.onSizeChanged(width, height, oldWidth, oldHeight)
    // After a size change the top-left pivot is set again and the stored transform is reapplied to
    // the child.
    imageView.pivotX = 0f
    imageView.pivotY = 0f
    applyTransform()
  }

  private fun zoomAt(x: Float, y: Float, targetScale: Float) {
    val oldScale = currentScale
    currentScale = targetScale
    val scaleChange = currentScale / oldScale
    currentTranslateX = x - (x - currentTranslateX) * scaleChange
    currentTranslateY = y - (y - currentTranslateY) * scaleChange
    applyTransform()
    dispatchScaleChange()
  }

  private fun resetTransform() {
    // A reset goes to minScale, which may differ from 1, with zero offset, and always emits a
    // scale event.
    currentScale = minScale
    currentTranslateX = 0f
    currentTranslateY = 0f
    applyTransform()
    dispatchScaleChange()
  }

  private fun applyTransform() {
    imageView.scaleX = currentScale
    imageView.scaleY = currentScale
    imageView.translationX = currentTranslateX
    imageView.translationY = currentTranslateY
  }

  private fun dispatchSingleTap() {
    dispatchEvent("topSingleTap", null)
  }

  private fun dispatchScaleChange() {
    val event = Arguments.createMap()
    event.putDouble("scale", currentScale.toDouble())
    dispatchEvent("topScaleChange", event)
  }

  private fun dispatchEvent(eventName: String, params: WritableMap?) {
    // Events are dropped when the view is not hosted in a ReactContext or has no id, since
    // receiveEvent addresses views by id.
    val reactContext = context as? ReactContext ?: return
    val targetId = id
    if (targetId == View.NO_ID) {
      return
    }
    reactContext
        .getJSModule(RCTEventEmitter::class.java)
        .receiveEvent(targetId, eventName, params ?: Arguments.createMap())
  }

  // Strings without a known scheme are treated as local file paths.
  private fun parseImageUri(uri: String): Uri {
    return when {
      uri.startsWith("http://", ignoreCase = true) ||
          uri.startsWith("https://", ignoreCase = true) ||
          uri.startsWith("content://", ignoreCase = true) ||
          uri.startsWith("file://", ignoreCase = true) -> Uri.parse(uri)
      else -> Uri.fromFile(File(uri))
    }
  }

  companion object {
    /**
     * Scales up to 1.01, or up to 1.01 times a larger minScale, count as unzoomed for taps,
     * panning, touch capture and the end-of-pinch snap-back.
     */
    private const val MIN_ZOOMED_SCALE = 1.01f
  }
}
