// Stand-in for Flutter's embedding (not rebuilt): the channel parts the plugin calls.
package io.flutter.plugin.common

import android.app.Activity
import io.flutter.view.FlutterView

class MethodCall(val method: String, val arguments: Any?)

typealias BinaryMessenger = HashMap<String, MethodChannel.MethodCallHandler>

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  interface Result {
    fun success(value: Any?)
    fun notImplemented()
  }

  fun setMethodCallHandler(handler: MethodCallHandler) {
    // Stores the handler itself by name; Flutter wraps it in a binary message handler.
    messenger[name] = handler
  }
}

class PluginRegistry {
  class Registrar(val activity: () -> Activity, val messenger: () -> BinaryMessenger, val view: () -> FlutterView)
}
