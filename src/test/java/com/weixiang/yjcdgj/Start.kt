/*
 * Replays the channel calls given in the system property calls through the same Host the tests
 * use. For each call, it prints the reply, every activity started, the latest toast and the
 * floating window's texts. When the overlay-permission screen is opened, it grants the permission,
 * playing the user, so a later startFloatingWindow in the same run succeeds. Host builds the
 * activity, runs started services and can fake download completions and list overlay windows.
 */
package com.weixiang.yjcdgj

import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.host.FloatingWindowState
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

// The start: sends each call of the property "calls" (apart by ";": channel, method, key=value arguments).
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val host = Host()
        // Without the property, or with blank segments between semicolons, no call is made for
        // them.
        for (call in System.getProperty("calls", "").split(";").filter { it.isNotBlank() }) {
            // words[0] is the channel and words[1] the method; a call with fewer than two words
            // throws.
            val words = call.trim().split(Regex("\\s+"))
            val arguments = words.drop(2).associate {
                // Exactly true or false becomes a Boolean, anything else stays a String. For
                // example, title=Task isScriptRunning=true gives {title=Task,
                // isScriptRunning=true}. A word without = maps to itself, and values cannot hold
                // spaces.
                it.substringBefore("=") to it.substringAfter("=").let { value -> value.toBooleanStrictOrNull() ?: value }
            }
            println("${words[0]} ${words[1]} $arguments -> ${host.call(words[0], words[1], arguments)}")
            // Drains every activity the call started, so none is left over for the next call.
            generateSequence { shadowOf(host.activity.application).nextStartedActivity }.forEach {
                println("  started activity: ${it.toUri(0)}")
                if (it.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION) {
                    ShadowSettings.setCanDrawOverlays(true)
                    println("  the user allows the overlay")
                }
            }
            ShadowToast.getTextOfLatestToast()?.let { println("  toast: $it") }
            // Cleared so the next call prints only a toast that it raised itself.
            ShadowToast.reset()
            println("  floating window: ${host.windowTexts()}")
        }
    }
}

// Plays the hosts' part: Flutter's Dart side, Android running the services, and DownloadManager for the tests.
class Host {
    val activity: MainActivity
    var service: FloatingWindowService? = null

    init {
        // FloatingWindowState is one object for the whole process, so flags left by an earlier
        // Host are cleared before the activity is built.
        FloatingWindowState.isShowing = false
        FloatingWindowState.isScriptRunning = false
        // setup runs onCreate, so the download receiver is registered and configureFlutterEngine
        // has bound the three channels before any call.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    fun call(channel: String, method: String, arguments: Any? = null): Pair<String, Any?> {
        // The stub messenger answers at once, so the reply is known before any started service
        // runs.
        val reply = activity.flutterEngine!!.dartExecutor.binaryMessenger.send(channel, method, arguments)
        // Robolectric runs no started service by itself. Each start intent is delivered to one
        // service instance, created on the first intent and reused after that.
        generateSequence { shadowOf(activity.application).nextStartedService }.forEach {
            service = service ?: Robolectric.buildService(FloatingWindowService::class.java, it).create().get()
            service!!.onStartCommand(it, 0, 0)
        }
        return reply
    }

    fun completeDownload(status: Int, id: Long = activity.downloadId) {
        val downloadManager = activity.getSystemService(DownloadManager::class.java)
        // The status always goes to the request stored under activity.downloadId, even when the
        // broadcast carries a different id.
        shadowOf(shadowOf(downloadManager).getRequest(activity.downloadId)).setStatus(status)
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // Runs the receiver on the main looper before returning, so its toast or started activity
        // can be checked at once.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun overlays(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views.filter { it !== activity.window.decorView }

    /**
     * Expects each overlay to be a ViewGroup of TextViews, as FloatingWindowService builds it,
     * giving the title first and then the state label.
     */
    fun windowTexts(): List<String> = overlays().flatMap { root ->
        (0 until (root as ViewGroup).childCount).map { (root.getChildAt(it) as TextView).text.toString() }
    }
}
