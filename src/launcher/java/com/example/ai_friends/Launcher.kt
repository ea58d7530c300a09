// The start. No device runs here: Robolectric is the Android host. It starts MainActivity, then runs
// the script in the file named as its argument, one step a line:
//   call CHANNEL METHOD [JSON]   sends a call as the app's Dart code does; $CACHE in the JSON is the
//                                app's cache folder
//   installed PACKAGE            marks an app installed (com.tencent.mm, com.tencent.mobileqq)
//   sim OPERATOR                 the SIM operator that the phone reports, e.g. 46000
//   signature HEX                the certificate that the app is signed with
//   put FILE                     copies a file into the app's cache folder
//   click TEXT                   clicks the view that shows TEXT (or is described by it) on the top page
//   back                         presses back on the top page
// It prints each answer as it comes and each activity that was started; the app's own pages open.
package com.example.ai_friends

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowSigningInfo
import java.io.File
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    System.setProperty("launch.script", args.single())
    val run = JUnitCore().run(Request.method(Launch::class.java, "run"))
    run.failures.forEach { println(it.trace) }
    exitProcess(if (run.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun run() {
        val main = start().get()
        val pages = mutableListOf<Activity>(main)
        val app = RuntimeEnvironment.getApplication()
        for (line in File(System.getProperty("launch.script")).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val (step, rest) = (line.split(" ", limit = 2) + "").let { it[0] to it[1] }
            val top = pages.last { !it.isFinishing }
            when (step) {
                "call" -> {
                    val (channel, method, json) = (rest.split(" ", limit = 3) + "").let { Triple(it[0], it[1], it[2]) }
                    val arguments = json.takeIf { it.isNotBlank() }?.let { toValue(JSONObject(it.replace("\$CACHE", app.cacheDir.path))) }
                    main.send(channel, method, arguments, echo = "  answer ($method):")
                }
                "installed" -> install(rest)
                "sim" -> shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimOperator(rest)
                "signature" -> signWith(Signature(rest))
                "put" -> File(rest).copyTo(File(app.cacheDir, File(rest).name), overwrite = true)
                "click" -> top.click(rest)
                "back" -> @Suppress("DEPRECATION") top.onBackPressed()
                else -> println("  unknown step: $step")
            }
            settle(null)
            // Robolectric hands back the latest started activity first.
            val started = generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed()
            for (intent in started) {
                println("  started: ${describe(intent)}")
                openPage(intent)?.let { pages.add(it) }
            }
        }
    }
}

/** One call's answer, as the app's Dart code would receive it. */
class Answer(private val echo: String? = null) : MethodChannel.Result {
    var done = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null
    var notImplemented = false

    override fun success(result: Any?) = finish { value = result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
        finish { code = errorCode; message = errorMessage }
    override fun notImplemented() = finish { notImplemented = true }

    private fun finish(record: () -> Unit) {
        record()
        done = true
        echo?.let { println("$it $this") }
    }

    override fun toString() = when {
        !done -> "(none yet)"
        notImplemented -> "not implemented"
        code != null -> "error $code: $message"
        else -> "success ${JSONObject.wrap(value)}"
    }
}

/** Sends a call through the engine's messenger, as the Dart side does, and waits a while for its answer. */
fun FlutterActivity.send(channel: String, method: String, arguments: Any? = null, echo: String? = null): Answer {
    val answer = Answer(echo)
    flutterEngine!!.dartExecutor.send(channel, MethodCall(method, arguments), answer)
    settle(answer)
    return answer
}

/** Runs the main looper until [answer] has come, or for half a second at most. */
fun settle(answer: Answer?) {
    val end = System.currentTimeMillis() + 500
    do {
        shadowOf(Looper.getMainLooper()).idle()
        if (answer == null || answer.done) return
        Thread.sleep(10)
    } while (System.currentTimeMillis() < end)
}

/** Opens a page of the app's own as the system would; another app's page stays closed. */
fun openPage(intent: Intent): Activity? {
    val component = intent.component ?: return null
    if (component.packageName != RuntimeEnvironment.getApplication().packageName) return null
    @Suppress("UNCHECKED_CAST")
    val page = Class.forName(component.className) as Class<Activity>
    return Robolectric.buildActivity(page, intent).setup().get()
}

/**
 * Starts the app as the phone does: MainActivity, on a phone that has a media provider and a browser,
 * and whose public folders (Pictures) lie in its external storage.
 */
fun start(): ActivityController<MainActivity> {
    ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
    // FileProvider keeps each authority's folders for as long as the process lives; each start here has new ones.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
    addActivity(ComponentName("com.android.browser", "com.android.browser.BrowserActivity"), IntentFilter(Intent.ACTION_VIEW).apply {
        addDataScheme("http")
        addDataScheme("https")
    })
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Puts on the phone an activity that answers [filter]. */
fun addActivity(component: ComponentName, filter: IntentFilter) {
    val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    packageManager.addActivityIfNotPresent(component)
    packageManager.addIntentFilterForActivity(component, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
}

fun install(packageName: String) =
    shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().also { it.packageName = packageName })

fun signWith(signature: Signature) {
    val app = RuntimeEnvironment.getApplication()
    val signingInfo = Shadow.newInstanceOf(SigningInfo::class.java)
    Shadow.extract<ShadowSigningInfo>(signingInfo).setSignatures(arrayOf(signature))
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signingInfo
}

/** Clicks the view that shows [text] or is described by it. */
fun Activity.click(text: String) {
    fun find(view: View): View? = when {
        (view as? TextView)?.text?.toString() == text || view.contentDescription?.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
    (find(window.decorView) ?: error("no view shows \"$text\"")).performClick()
}

fun describe(intent: Intent): String = listOfNotNull(
    intent.action?.let { "action=$it" },
    intent.`package`?.let { "package=$it" },
    intent.component?.let { "component=${it.flattenToShortString()}" },
    intent.data?.let { "data=$it" },
    intent.type?.let { "type=$it" },
    intent.extras?.let { "extras=${describe(it)}" },
).joinToString(" ")

private fun describe(extras: Bundle): String = extras.keySet().sorted().joinToString(", ", "{", "}") { key ->
    @Suppress("DEPRECATION")
    when (val value = extras.get(key)) {
        is Intent -> "$key=[${describe(value)}]"
        is ByteArray -> "$key=<${value.size} bytes>"
        else -> "$key=$value"
    }
}

private fun toValue(json: Any?): Any? = when (json) {
    is JSONObject -> json.keys().asSequence().associateWith { toValue(json.get(it)) }
    JSONObject.NULL -> null
    else -> json
}
