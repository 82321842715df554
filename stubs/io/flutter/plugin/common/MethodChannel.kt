// Stands in for the Flutter embedding, which no registry serves; it has no codec or Dart side.
package io.flutter.plugin.common

import android.content.Intent

class BinaryMessenger {
  val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler?>()

  fun send(channel: String, call: MethodCall, result: MethodChannel.Result) =
    handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
}

class MethodCall(val method: String, private val arguments: Map<String, Any?>) {
  @Suppress("UNCHECKED_CAST")
  fun <T> argument(key: String) = arguments[key] as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  fun setMethodCallHandler(handler: MethodCallHandler?) {
    messenger.handlers[name] = handler
  }

  fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  /**
   * Flutter's Result also has error; this stub offers only success and notImplemented.
   */
  interface Result {
    fun success(result: Any?)
    fun notImplemented()
  }
}

interface PluginRegistry {
  fun interface ActivityResultListener {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
  }
}
