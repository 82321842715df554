// Stands in for the Flutter embedding, which no registry serves.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.PluginRegistry

interface ActivityAware {
  fun onAttachedToActivity(binding: ActivityPluginBinding)
  fun onDetachedFromActivityForConfigChanges()
  fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
  fun onDetachedFromActivity()
}

class ActivityPluginBinding(val activity: Activity) {
  private val listeners = mutableListOf<PluginRegistry.ActivityResultListener>()

  fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
    listeners += listener
  }

  // The host's result goes to each listener until one takes it.
  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    listeners.any { it.onActivityResult(requestCode, resultCode, data) }
}
