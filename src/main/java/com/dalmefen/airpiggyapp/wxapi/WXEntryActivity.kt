/*
 * Hands the intent this activity is started with to WechatOpensdkModule.handleWXIntent in
 * onCreate, then finishes at once, so no screen of its own stays open.
 */
package com.dalmefen.airpiggyapp.wxapi

import android.app.Activity
import android.os.Bundle
import com.wechatopensdk.WechatOpensdkModule

class WXEntryActivity : Activity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		WechatOpensdkModule.handleWXIntent(intent)
		finish()
	}
}
