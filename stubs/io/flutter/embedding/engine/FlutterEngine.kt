// Stand-in for Flutter's embedding, the host that loads this plug-in: not Flutter itself.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

/** No Dart runs here: the messenger is where the Dart side's calls come in. */
class FlutterEngine {
    val binaryMessenger = BinaryMessenger()
    val plugins = PluginRegistry()

    inner class PluginRegistry {
        private val binding = FlutterPlugin.FlutterPluginBinding(binaryMessenger)
        private val attached = ArrayList<FlutterPlugin>()

        fun add(plugin: FlutterPlugin) {
            attached.add(plugin)
            plugin.onAttachedToEngine(binding)
        }

        fun removeAll() {
            attached.forEach { it.onDetachedFromEngine(binding) }
            attached.clear()
        }
    }
}
