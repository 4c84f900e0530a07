/*
 * Launches each WeChat callback activity with a response intent and checks that it passes that
 * very intent to WechatOpensdkModule.handleWXIntent and finishes.
 */
package com.dalmefen.airpiggyapp.wxapi

import android.app.Activity
import android.content.Intent
import com.wechatopensdk.WechatOpensdkModule
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WeChatCallbackTest {

  private fun handsOnItsIntentAndFinishes(activityClass: Class<out Activity>) {
    // The handed-on intent must still carry this response extra.
    val intent = Intent().putExtra("_wxapi_command_type", 1).putExtra("_wxapi_baseresp_errcode", 0)
    val activity = Robolectric.buildActivity(activityClass, intent).create().get()

    // assertSame: the same object, not a copy.
    assertSame(activity.intent, WechatOpensdkModule.handledIntents.last())
    assertTrue(WechatOpensdkModule.handledIntents.last().hasExtra("_wxapi_baseresp_errcode"))
    assertTrue(activity.isFinishing)
  }

  @Test fun wxEntryActivity() = handsOnItsIntentAndFinishes(WXEntryActivity::class.java)

  @Test fun wxPayEntryActivity() = handsOnItsIntentAndFinishes(WXPayEntryActivity::class.java)
}
