/*
 * Routes Flutter method-channel calls to native Android work, with the kind passed at construction
 * choosing which set of methods an instance answers: 0 for app-level calls (build number,
 * analytics preparation, update download), 1 for floating-window control and overlay permission,
 * and any other value for the export directory. Floating-window calls read and write the shared
 * FloatingWindowState. They reach FloatingWindowService only through action intents sent with
 * startService. Each handled method replies to the Result once, and unknown method names get
 * notImplemented.
 */
package app.host

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import com.weixiang.yjcdgj.FloatingWindowService
import com.weixiang.yjcdgj.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal class ChannelCallHandler(
    private val activity: MainActivity,
    private val kind: Int,
) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The same method name can be answered or rejected depending on kind, so a call only works
        // on the handler built with the matching value.
        when (kind) {
            0 -> {
                when (call.method) {
                    "getAppBuildNumber" -> result.success("673")
                    "prepareUmengAnalyticsInitialization" -> {
                        FloatingWindowState.prepareUmengAnalytics(activity)
                        result.success(null)
                    }

                    "downloadUpdatePackage" -> {
                        // A missing or blank url becomes "" after trimming, so "  " gets a plain
                        // false reply and never reaches startUpdateDownload.
                        val url = call.argument<String>("url")?.trim() ?: ""
                        if (url.isEmpty()) {
                            result.success(false)
                            return
                        }
                        try {
                            // The reply is whatever startUpdateDownload returns, and only an
                            // exception thrown there turns into the download_update_failed error
                            // carrying its message.
                            result.success(activity.startUpdateDownload(url))
                        } catch (error: Exception) {
                            result.error("download_update_failed", error.message, null)
                        }
                    }

                    else -> result.notImplemented()
                }
            }

            1 -> {
                when (call.method) {
                    "getFloatingWindowState" -> result.success(
                        linkedMapOf(
                            "isShowing" to FloatingWindowState.isShowing,
                            "isScriptRunning" to FloatingWindowState.isScriptRunning,
                        ),
                    )

                    "setScriptRunning" -> {
                        // A call without the argument counts as false, so it clears the running
                        // flag.
                        val isScriptRunning = call.argument<Boolean>("isScriptRunning") ?: false
                        // The shared flag changes before the service is contacted, so
                        // getFloatingWindowState reports the new value even if the startService
                        // call below fails.
                        FloatingWindowState.isScriptRunning = isScriptRunning
                        // The service is only told while the floating window is showing.
                        val applied = if (!FloatingWindowState.isShowing) {
                            // With no window showing there is nothing to deliver, so the update
                            // counts as applied.
                            true
                        } else {
                            val intent = Intent(activity, FloatingWindowService::class.java).apply {
                                action = "com.weixiang.yjcdgj.action.SET_SCRIPT_RUNNING"
                                putExtra("extra_script_running", isScriptRunning)
                            }
                            // runCatching turns any exception from startService into a false reply
                            // instead of a channel error.
                            runCatching {
                                activity.startService(intent)
                                true
                            }.getOrDefault(false)
                        }
                        result.success(applied)
                    }

                    "hasOverlayPermission" -> {
                        result.success(Settings.canDrawOverlays(activity))
                    }

                    "openOverlaySettings" -> {
                        // A true reply only means the settings screen was launched, not that
                        // permission was granted; that must be checked again through
                        // hasOverlayPermission.
                        val opened = runCatching {
                            val intent = Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + activity.packageName),
                            )
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            activity.startActivity(intent)
                            true
                        }.getOrDefault(false)
                        result.success(opened)
                    }

                    "startFloatingWindow" -> {
                        val isScriptRunning = call.argument<Boolean>("isScriptRunning") ?: false
                        val title = call.argument<String>("title")?.trim() ?: ""
                        var started = false
                        // Without overlay permission the service is never started and the reply is
                        // false; an empty title is still sent as "".
                        if (Settings.canDrawOverlays(activity)) {
                            val intent = Intent(activity, FloatingWindowService::class.java).apply {
                                action = "com.weixiang.yjcdgj.action.SHOW_FLOATING_WINDOW"
                                putExtra("extra_script_running", isScriptRunning)
                                putExtra("extra_title", title)
                            }
                            started = runCatching {
                                activity.startService(intent)
                                true
                            }.getOrDefault(false)
                        }
                        result.success(started)
                    }

                    "stopFloatingWindow" -> {
                        // Hiding is sent as an action through startService rather than
                        // stopService, and the reply only tells whether the intent was delivered.
                        val intent = Intent(activity, FloatingWindowService::class.java).apply {
                            action = "com.weixiang.yjcdgj.action.HIDE_FLOATING_WINDOW"
                        }
                        val stopped = runCatching {
                            activity.startService(intent)
                            true
                        }.getOrDefault(false)
                        result.success(stopped)
                    }

                    else -> result.notImplemented()
                }
            }

            else -> {
                when (call.method) {
                    "getExportDirectoryPath" -> {
                        // getExternalFilesDir can return null when external storage is
                        // unavailable, and Flutter then receives null.
                        val directory = activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                        result.success(directory?.absolutePath)
                    }

                    else -> result.notImplemented()
                }
            }
        }
    }
}
