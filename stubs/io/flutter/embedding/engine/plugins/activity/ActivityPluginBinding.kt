// Stand-in for the Flutter engine, which no registry here serves: the activity handed to plugins.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

class ActivityPluginBinding(val activity: Activity)
