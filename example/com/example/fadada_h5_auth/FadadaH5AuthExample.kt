/*
 * Runs the plugin inside Robolectric from the command line: the method in the call property is
 * sent with the JSON args property as arguments, and any activity the plugin starts is printed. If
 * the plugin opened its page for a result, each URL in the visit property is offered to the page's
 * WebViewClient and the outcome is printed. The page is then backed out of if still open, and its
 * result is handed to the plugin. The reply is read last, because the plugin can answer only once
 * that result arrives.
 */
package com.example.fadada_h5_auth

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.webkit.WebView
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sends -Dcall with -Dargs on the channel, plays the device, and prints what happens. */
@RunWith(RobolectricTestRunner::class)
class FadadaH5AuthExample {
  @Test
  fun run() {
    // A missing args property gives an empty object, so the call gets an empty map.
    val json = JSONObject(System.getProperty("args", "{}"))
    // JSON arrays become string lists, for example ["a.io"] becomes listOf("a.io"). JSON null
    // becomes Kotlin null, and every other value passes through as parsed.
    val arguments = json.keys().asSequence().associateWith { key ->
      when (val value = json.get(key)) {
        is JSONArray -> List(value.length(), value::getString)
        JSONObject.NULL -> null
        else -> value
      }
    }
    val app = FlutterApp()
    val reply = app.call(System.getProperty("call"), arguments)
    shadowOf(app.activity).nextStartedActivity?.let { println("started $it") }
    // Only a page started for a result with a positive request code is opened; otherwise the
    // visiting steps are skipped.
    app.openPage()?.let { page ->
      for (url in System.getProperty("visit", "").split(',').filter(String::isNotEmpty)) {
        val loads = app.visit(page, url)
        // isFinishing is checked first, because a callback URL finishes the page from inside
        // shouldOverrideUrlLoading.
        println("$url: " + if (page.isFinishing) "closes" else if (loads) "loads" else "blocked")
      }
      // With no setResult, the page's result stays RESULT_CANCELED with null data.
      if (!page.isFinishing) page.onBackPressed().also { println("back") }
      app.returnResult(page)
    }
    println("reply: ${reply()}")
  }
}

/** The app and device: the engine from stubs/ joins the plugin and a host activity. */
class FlutterApp {
  /**
   * setup() drives the host through create, start and resume before the plugin attaches.
   */
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val engineBinding = FlutterPlugin.FlutterPluginBinding(activity.application, BinaryMessenger())
  /**
   * var so that a configuration change can swap in a binding for a recreated activity.
   */
  var activityBinding = ActivityPluginBinding(activity)
  val plugin = FadadaH5AuthPlugin()
  /**
   * Set by openPage and read by returnResult, so openPage must run first.
   */
  private var pageRequestCode = 0

  init {
    // Engine first, then activity: the handler is registered before any activity callback.
    plugin.onAttachedToEngine(engineBinding)
    plugin.onAttachedToActivity(activityBinding)
    // The device has a browser.
    val browser = ComponentName("org.example.browser", "Browser")
    // Lets an https ACTION_VIEW intent with the browsable category resolve to an activity on the
    // shadow package manager.
    val filter = IntentFilter(Intent.ACTION_VIEW)
    filter.addCategory(Intent.CATEGORY_DEFAULT)
    filter.addCategory(Intent.CATEGORY_BROWSABLE)
    filter.addDataScheme("https")
    shadowOf(activity.packageManager).addActivityIfNotPresent(browser)
    shadowOf(activity.packageManager).addIntentFilterForActivity(browser, filter)
  }

  /**
   * Returns a reader rather than the value, since the plugin may answer later from an activity
   * result.
   */
  fun call(method: String, arguments: Map<String, Any?>): () -> Any? {
    var reply: Any? = null
    val result = object : MethodChannel.Result {
      override fun success(result: Any?) {
        reply = result
      }

      override fun notImplemented() {
        reply = "notImplemented"
      }
    }
    // Goes straight to the registered handler. With none, the result gets notImplemented.
    engineBinding.binaryMessenger.send("fadada_h5_auth", MethodCall(method, arguments), result)
    return { reply }
  }

  fun openPage() = shadowOf(activity).nextStartedActivityForResult?.takeIf { it.requestCode > 0 }
    ?.let {
      pageRequestCode = it.requestCode
      Robolectric.buildActivity(FadadaH5AuthActivity::class.java, it.intent).setup().get()
    }

  /**
   * The page sets a WebView as its whole content view.
   */
  fun webView(page: Activity) = shadowOf(page).contentView as WebView

  /**
   * True means the client did not override, so the WebView would load the URL.
   */
  fun visit(page: Activity, url: String) =
    webView(page).let { !it.webViewClient.shouldOverrideUrlLoading(it, url) }

  /**
   * resultCode and resultIntent are whatever the page passed to setResult before finishing.
   */
  fun returnResult(page: Activity) = shadowOf(page).run {
    activityBinding.onActivityResult(pageRequestCode, resultCode, resultIntent)
  }
}
