package com.example.fadada_h5_auth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.Locale

/** The page of openInAppWebView. Its own back finishes with no data: the plugin's cancel. */
class FadadaH5AuthActivity : Activity() {
  private var pendingFileCallback: ValueCallback<Array<Uri>>? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val callbackUrl = intent.getStringExtra("fadadaCallbackUrl")
    val allowedHosts = intent.getStringArrayListExtra("fadadaAllowedHosts").orEmpty()
    val webView = WebView(this)
    webView.settings.javaScriptEnabled = true
    webView.settings.domStorageEnabled = true
    // The String forms serve every API level: the newer forms call them.
    webView.webViewClient = object : WebViewClient() {
      override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        if (!callbackUrl.isNullOrEmpty() && url.startsWith(callbackUrl)) {
          finishWith(
            Intent().putExtra("fadadaResultStatus", "callback").putExtra("fadadaResultUri", url),
          )
          return true
        }
        // true keeps the page; an empty list allows any https host.
        val uri = Uri.parse(url)
        val host = uri.host?.lowercase(Locale.ROOT)
        return uri.scheme != "https" ||
          host.isNullOrEmpty() ||
          (allowedHosts.isNotEmpty() && host !in allowedHosts)
      }

      // Called for the main frame alone. The plugin supplies the message.
      override fun onReceivedError(view: WebView, code: Int, description: String?, url: String?) {
        val data = Intent().putExtra("fadadaResultStatus", "failure")
        finishWith(data.putExtra("fadadaResultCode", "launchFailed"))
      }
    }
    webView.webChromeClient = object : WebChromeClient() {
      override fun onShowFileChooser(
        view: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams,
      ): Boolean {
        val video = fileChooserParams.acceptTypes.any { it.startsWith("video/") }
        val type = if (video) PendingFileRequestType.VIDEO else PendingFileRequestType.DOCUMENT
        pendingFileCallback = filePathCallback
        try {
          val intent = when (type) {
            PendingFileRequestType.VIDEO -> Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            PendingFileRequestType.DOCUMENT -> fileChooserParams.createIntent()
          }
          startActivityForResult(intent, 1)
        } catch (_: Exception) {
          // No app can take it: null keeps the file input working.
          answerFileRequest(null)
        }
        return true
      }
    }
    setContentView(webView)
    intent.getStringExtra("fadadaUrl")?.let(webView::loadUrl)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // The file pick is the only request. Read as FileChooserParams.parseResult reads it.
    answerFileRequest(data?.data?.takeIf { resultCode == RESULT_OK }?.let { arrayOf(it) })
  }

  private fun answerFileRequest(uris: Array<Uri>?) {
    pendingFileCallback?.onReceiveValue(uris)
    pendingFileCallback = null
  }

  private fun finishWith(data: Intent) {
    setResult(RESULT_OK, data)
    finish()
  }
}
