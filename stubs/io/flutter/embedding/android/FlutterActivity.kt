// Stand-in for the Flutter engine, which no registry here serves: the activity that hosts the
// engine. It creates the engine, lets the app configure it, and hands itself to the plugins; the
// engine outlives a configuration change and is handed to the activity that follows.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val kept = lastNonConfigurationInstance as FlutterEngine?
        if (kept != null) {
            flutterEngine = kept
            kept.plugins.reattachToActivityForConfigChanges(this)
            return
        }
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
        engine.plugins.attachToActivity(this)
    }

    override fun onRetainNonConfigurationInstance(): Any? = flutterEngine

    override fun onDestroy() {
        flutterEngine?.plugins?.run {
            if (isChangingConfigurations) {
                detachFromActivityForConfigChanges()
            } else {
                detachFromActivity()
                removeAll()
            }
        }
        super.onDestroy()
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
