/*
 * Checks the plugin end to end through FlutterApp. It covers opening a browser, the in-app page's
 * host allow list and callback across a configuration change, the page's video file input and load
 * failure, cookie clearing, and the fallback for unknown methods. Replies are read through the
 * reader that FlutterApp.call returns, after the page result has been handed back when a page is
 * involved.
 */
package com.example.fadada_h5_auth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.WebChromeClient.FileChooserParams
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FadadaH5AuthTest {
  private val url = "https://a.io/"
  /**
   * Lazy, so the app is built on first use inside the Robolectric environment of each test.
   */
  private val app by lazy { FlutterApp() }

  private fun call(method: String, url: String? = this.url) = app.call(method, mapOf("url" to url))

  @Test
  fun openExternalOpensTheBrowser() {
    // An http URL is rejected with a reply map whose code is invalidUrl.
    assertEquals("invalidUrl", (call("openExternal", "http://a.io")() as Map<*, *>)["code"])
    assertEquals(mapOf("status" to "launched"), call("openExternal")())
    val browser = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
    // filterEquals compares action, data and categories, not extras.
    assertEquals(true, browser.filterEquals(shadowOf(app.activity).nextStartedActivity))
  }

  @Test
  fun inAppPageEndsAtTheCallbackUrlAfterAConfigurationChange() {
    val reply = app.call(
      "openInAppWebView",
      mapOf("url" to url, "allowedHosts" to listOf("A.io"), "callbackUrl" to "https://b.io"),
    )
    val page = app.openPage()!!
    // The page result below goes through the new binding, so the plugin must keep the pending
    // reply and listen again after reattaching.
    app.plugin.onDetachedFromActivityForConfigChanges()
    val recreated = Robolectric.buildActivity(Activity::class.java).get()
    app.activityBinding = ActivityPluginBinding(recreated)
    app.plugin.onReattachedToActivityForConfigChanges(app.activityBinding)
    val urls = listOf("https://a.IO/2", "https://c.io", "http://a.io", "https://b.io/?ok")
    // a.IO passes because host case is ignored against "A.io"; c.io is not listed; http is
    // refused; the b.io URL starts with the callback, so it finishes the page and reports false.
    assertEquals(listOf(true, false, false, false), urls.map { app.visit(page, it) })
    app.returnResult(page)
    assertEquals(mapOf("status" to "callback", "uri" to "https://b.io/?ok"), reply())
  }

  @Test
  fun inAppPageAnswersAVideoInputThenFails() {
    // With no allowedHosts given, any https host would load.
    val reply = call("openInAppWebView")
    val page = app.openPage()!!
    val webView = app.webView(page)
    val params = object : FileChooserParams() {
      override fun getMode() = MODE_OPEN
      // A video accept type sends the page to ACTION_VIDEO_CAPTURE instead of createIntent.
      override fun getAcceptTypes() = arrayOf("video/*")
      override fun isCaptureEnabled() = true
      override fun getTitle() = null
      override fun getFilenameHint() = null
      override fun createIntent() = Intent()
    }
    var picked: Array<Uri>? = null
    webView.webChromeClient!!.onShowFileChooser(webView, { picked = it }, params)
    val capture = shadowOf(page).nextStartedActivityForResult.intent
    assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.action)
    // A RESULT_OK result carrying a data URI reaches the callback as a one-element array.
    shadowOf(page).receiveResult(capture, Activity.RESULT_OK, Intent().setData(Uri.parse(url)))
    assertEquals(Uri.parse(url), picked!!.single())
    // The error finishes the page with failure and launchFailed; the plugin adds the message.
    webView.webViewClient.onReceivedError(webView, -2, null, url)
    app.returnResult(page)
    val failure = mapOf("status" to "failure", "code" to "launchFailed")
    assertEquals(failure + ("message" to "法大大页面打开失败，请重试"), reply())
  }

  @Test
  fun clearCookiesRemovesEveryCookie() {
    CookieManager.getInstance().setCookie(url, "id=1")
    assertEquals(null, call("clearCookies")())
    assertEquals(null, CookieManager.getInstance().getCookie(url))
  }

  @Test
  fun otherMethodsAndADetachedEngineAreNotImplemented() {
    // An unknown method is answered with notImplemented by the plugin.
    assertEquals("notImplemented", call("sign")())
    app.plugin.onDetachedFromEngine(app.engineBinding)
    // After detaching, no handler remains, so the messenger answers notImplemented.
    assertEquals("notImplemented", call("clearCookies")())
  }
}
