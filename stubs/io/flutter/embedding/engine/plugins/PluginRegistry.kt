// Stand-in for the Flutter engine, which no registry here serves: the engine's plugins, attached to
// the engine when added and handed the activity as it comes and goes.
package io.flutter.embedding.engine.plugins

import android.app.Activity
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class PluginRegistry(private val binding: FlutterPlugin.FlutterPluginBinding) {
    private val plugins = mutableListOf<FlutterPlugin>()

    fun add(plugin: FlutterPlugin) {
        plugins.add(plugin)
        plugin.onAttachedToEngine(binding)
    }

    fun attachToActivity(activity: Activity) =
        activityAware().forEach { it.onAttachedToActivity(ActivityPluginBinding(activity)) }

    fun detachFromActivityForConfigChanges() = activityAware().forEach { it.onDetachedFromActivityForConfigChanges() }

    fun reattachToActivityForConfigChanges(activity: Activity) =
        activityAware().forEach { it.onReattachedToActivityForConfigChanges(ActivityPluginBinding(activity)) }

    fun detachFromActivity() = activityAware().forEach { it.onDetachedFromActivity() }

    fun removeAll() {
        plugins.forEach { it.onDetachedFromEngine(binding) }
        plugins.clear()
    }

    private fun activityAware() = plugins.filterIsInstance<ActivityAware>()
}
