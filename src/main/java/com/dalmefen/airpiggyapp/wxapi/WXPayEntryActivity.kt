/*
 * Does the same hand-off as WXEntryActivity: passes its launch intent to
 * WechatOpensdkModule.handleWXIntent, then finishes immediately without showing any UI.
 */
package com.dalmefen.airpiggyapp.wxapi

import android.app.Activity
import android.os.Bundle
import com.wechatopensdk.WechatOpensdkModule

class WXPayEntryActivity : Activity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		WechatOpensdkModule.handleWXIntent(intent)
		finish()
	}
}
