/*
 * Bridges Flutter method channel calls to Android: it opens an https address in an external
 * browser or in FadadaH5AuthActivity, and it clears WebView cookies. onMethodCall routes each call
 * by method name. Handled outcomes come back through result.success as a map whose status key
 * holds launched, callback, cancelled or failure, while clearCookies answers null and unknown
 * methods get notImplemented. The in-app path is asynchronous: the Flutter result is parked in
 * pendingInAppResult and answered later from onActivityResult. The activity used for launching is
 * kept up to date by the ActivityAware callbacks.
 */
package com.example.fadada_h5_auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.util.Locale

class FadadaH5AuthPlugin :
  FlutterPlugin,
  MethodChannel.MethodCallHandler,
  ActivityAware,
  PluginRegistry.ActivityResultListener {
  private lateinit var channel: MethodChannel
  private lateinit var applicationContext: Context
  private var activity: Activity? = null
  /**
   * Holds the Flutter result of the single in-app launch in flight; it stays set from just before
   * startActivityForResult until the launch fails or onActivityResult consumes it.
   */
  private var pendingInAppResult: MethodChannel.Result? = null

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    applicationContext = binding.applicationContext
    channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      METHOD_OPEN_EXTERNAL -> openExternal(call, result)
      METHOD_OPEN_IN_APP -> openInAppWebView(call, result)
      METHOD_CLEAR_COOKIES -> clearCookies(result)
      else -> result.notImplemented()
    }
  }

  private fun openExternal(call: MethodCall, result: MethodChannel.Result) {
    val uri = call.argument<String>(ARGUMENT_URL)?.let(Uri::parse)
    if (uri == null ||
      uri.scheme != HTTPS_SCHEME ||
      uri.host.isNullOrBlank()
    ) {
      result.success(
        failureResult(
          code = ERROR_INVALID_URL,
          message = "认证地址无效，请重新获取后重试",
        ),
      )
      return
    }

    val intent = Intent(Intent.ACTION_VIEW, uri).apply {
      addCategory(Intent.CATEGORY_BROWSABLE)
    }
    try {
      val currentActivity = activity
      // Without an attached activity the application context is used, and that is why
      // FLAG_ACTIVITY_NEW_TASK is added below, since a non-activity context needs it to start an
      // activity.
      val launchContext = currentActivity ?: applicationContext
      // A null here means nothing on the device handles a browsable VIEW intent, so launchFailed
      // is reported instead of starting the intent.
      if (intent.resolveActivity(launchContext.packageManager) == null) {
        result.success(
          failureResult(
            code = ERROR_LAUNCH_FAILED,
            message = "设备未安装可用浏览器",
          ),
        )
        return
      }
      if (currentActivity == null) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      launchContext.startActivity(intent)
      result.success(mapOf(RESULT_STATUS to STATUS_LAUNCHED))
    } catch (_: Exception) {
      result.success(
        failureResult(
          code = ERROR_LAUNCH_FAILED,
          message = "无法打开外部浏览器，请重试",
        ),
      )
    }
  }

  private fun openInAppWebView(call: MethodCall, result: MethodChannel.Result) {
    val currentActivity = activity
    if (currentActivity == null) {
      result.success(
        failureResult(
          code = ERROR_LAUNCH_FAILED,
          message = "当前页面不可用，请稍后重试",
        ),
      )
      return
    }
    // A second in-app request while one is pending is refused, so the stored result is never
    // overwritten and left unanswered.
    if (pendingInAppResult != null) {
      result.success(
        failureResult(
          code = ERROR_LAUNCH_FAILED,
          message = "已有法大大页面正在打开",
        ),
      )
      return
    }

    val rawUrl = call.argument<String>(ARGUMENT_URL)
    val uri = rawUrl?.let(Uri::parse)
    if (uri == null ||
      uri.scheme != HTTPS_SCHEME ||
      uri.host.isNullOrBlank()
    ) {
      result.success(
        failureResult(
          code = ERROR_INVALID_URL,
          message = "认证地址无效，请重新获取后重试",
        ),
      )
      return
    }

    // Hosts are lowercased with Locale.ROOT so the result does not depend on the device locale,
    // and a missing list becomes empty; an ArrayList is required by putStringArrayListExtra.
    val allowedHosts = ArrayList(
      (call.argument<List<String>>(ARGUMENT_ALLOWED_HOSTS) ?: emptyList())
        .map { it.lowercase(Locale.ROOT) },
    )

    val intent = Intent(currentActivity, FadadaH5AuthActivity::class.java).apply {
      putExtra("fadadaUrl", rawUrl)
      putExtra(
        "fadadaCallbackUrl",
        call.argument<String>(ARGUMENT_CALLBACK_URL),
      )
      putStringArrayListExtra("fadadaAllowedHosts", allowedHosts)
    }
    // This is stored before launching so onActivityResult can find it, and it is cleared in the
    // catch so a failed launch does not block later calls.
    pendingInAppResult = result
    try {
      currentActivity.startActivityForResult(intent, REQUEST_IN_APP_WEB_VIEW)
    } catch (_: Exception) {
      pendingInAppResult = null
      result.success(
        failureResult(
          code = ERROR_LAUNCH_FAILED,
          message = "无法打开内嵌签署页面，请重试",
        ),
      )
    }
  }

  private fun clearCookies(result: MethodChannel.Result) {
    try {
      val manager = CookieManager.getInstance()
      // The reply is sent only after removal and flush complete, so the Dart caller waits for the
      // cookies to be gone.
      manager.removeAllCookies {
        manager.flush()
        result.success(null)
      }
    } catch (_: Exception) {
      // Clearing cookies is best-effort; failures are reported as success.
      result.success(null)
    }
  }

  override fun onActivityResult(
    requestCode: Int,
    resultCode: Int,
    data: Intent?,
  ): Boolean {
    // Other request codes return false so other listeners can handle them; a matching code with no
    // pending result is still consumed.
    if (requestCode != REQUEST_IN_APP_WEB_VIEW) return false
    val result = pendingInAppResult ?: return true
    pendingInAppResult = null

    // A null intent or any unrecognised status, such as closing the page without extras, is
    // reported as cancelled.
    when (data?.getStringExtra("fadadaResultStatus")) {
      STATUS_CALLBACK -> {
        result.success(
          mapOf(
            RESULT_STATUS to STATUS_CALLBACK,
            RESULT_URI to data.getStringExtra("fadadaResultUri"),
          ),
        )
      }
      STATUS_FAILURE -> {
        result.success(
          failureResult(
            code = data.getStringExtra("fadadaResultCode") ?: ERROR_UNKNOWN,
            message = data.getStringExtra("fadadaResultMessage")
              ?: "法大大页面打开失败，请重试",
          ),
        )
      }
      else -> result.success(mapOf(RESULT_STATUS to STATUS_CANCELLED))
    }
    return true
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
    // The listener is added again on reattach because each binding is a new instance.
    binding.addActivityResultListener(this)
  }

  override fun onDetachedFromActivityForConfigChanges() {
    // While activity is null, openInAppWebView refuses to launch and openExternal falls back to
    // the application context.
    activity = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.activity
    binding.addActivityResultListener(this)
  }

  override fun onDetachedFromActivity() {
    activity = null
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  /**
   * Builds the shared failure map of status, code and message that every failure path returns.
   */
  private fun failureResult(code: String, message: String) = mapOf(
    RESULT_STATUS to STATUS_FAILURE,
    RESULT_CODE to code,
    RESULT_MESSAGE to message,
  )

  private companion object {
    const val CHANNEL_NAME = "fadada_h5_auth"
    const val METHOD_OPEN_EXTERNAL = "openExternal"
    const val METHOD_OPEN_IN_APP = "openInAppWebView"
    const val METHOD_CLEAR_COOKIES = "clearCookies"
    const val ARGUMENT_URL = "url"
    const val ARGUMENT_ALLOWED_HOSTS = "allowedHosts"
    const val ARGUMENT_CALLBACK_URL = "callbackUrl"
    const val RESULT_STATUS = "status"
    const val RESULT_CODE = "code"
    const val RESULT_MESSAGE = "message"
    const val RESULT_URI = "uri"
    const val STATUS_LAUNCHED = "launched"
    const val STATUS_CANCELLED = "cancelled"
    const val STATUS_CALLBACK = "callback"
    const val STATUS_FAILURE = "failure"
    const val ERROR_INVALID_URL = "invalidUrl"
    const val ERROR_LAUNCH_FAILED = "launchFailed"
    const val ERROR_UNKNOWN = "unknown"
    const val HTTPS_SCHEME = "https"
    // This request code links startActivityForResult to the matching onActivityResult.
    const val REQUEST_IN_APP_WEB_VIEW = 46031
  }
}
