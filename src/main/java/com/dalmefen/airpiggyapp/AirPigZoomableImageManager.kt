/*
 * Registers a native zoomable image view with React Native and passes JavaScript props through to
 * it: the source uri, resize mode, scale limits, double-tap zoom and a reset trigger. It also maps
 * two native direct events to the onSingleTap and onScaleChange handler props.
 */
package com.dalmefen.airpiggyapp

import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class AirPigZoomableImageManager : SimpleViewManager<AirPigZoomableImageView>() {

	override fun getName(): String = NAME

	override fun createViewInstance(reactContext: ThemedReactContext): AirPigZoomableImageView {
		return AirPigZoomableImageView(reactContext)
	}

	@ReactProp(name = "uri")
	fun setUri(view: AirPigZoomableImageView, uri: String?) {
		view.setUri(uri)
	}

	@ReactProp(name = "resizeMode")
	fun setResizeMode(view: AirPigZoomableImageView, resizeMode: String?) {
		view.setResizeMode(resizeMode)
	}

	/**
	 * When these props are unset, the defaults are min 1, max 4 and double-tap 2.
	 */
	@ReactProp(name = "minScale", defaultFloat = 1f)
	fun setMinScale(view: AirPigZoomableImageView, minScale: Float) {
		view.setMinScale(minScale)
	}

	@ReactProp(name = "maxScale", defaultFloat = 4f)
	fun setMaxScale(view: AirPigZoomableImageView, maxScale: Float) {
		view.setMaxScale(maxScale)
	}

	@ReactProp(name = "doubleTapScale", defaultFloat = 2f)
	fun setDoubleTapScale(view: AirPigZoomableImageView, doubleTapScale: Float) {
		view.setDoubleTapScale(doubleTapScale)
	}

	/**
	 * The key's value itself is ignored; each time the prop changes, the view is reset through
	 * resetByKey.
	 */
	@ReactProp(name = "resetKey")
	fun setResetKey(view: AirPigZoomableImageView, resetKey: String?) {
		view.resetByKey()
	}

	@Suppress("DEPRECATION")
	override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
		return MapBuilder.builder<String, Any>()
			.put("topSingleTap", MapBuilder.of("registrationName", "onSingleTap"))
			.put("topScaleChange", MapBuilder.of("registrationName", "onScaleChange"))
			.build()
			.toMutableMap()
	}

	companion object {
		const val NAME = "AirPigZoomableImageView"
	}
}
