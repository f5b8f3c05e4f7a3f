/*
 * Runs MainActivity under Robolectric and exercises every method channel through the stubbed
 * messenger, whose replies arrive as (kind, value) pairs. Each test's Host builds the activity,
 * passes started services to FloatingWindowService, fakes DownloadManager completions and lists
 * overlay windows. Download tests follow startUpdateDownload's id and file into the completion
 * broadcast. Floating-window tests first grant the overlay permission through ShadowSettings, then
 * check the window's texts, its layout params and the reported state.
 */
package com.weixiang.yjcdgj

import android.app.DownloadManager
import android.app.DownloadManager.STATUS_FAILED
import android.app.DownloadManager.STATUS_SUCCESSFUL
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.umeng.commonsdk.UMConfigure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.time.Duration


@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for every test, so each test gets a new Host, which resets both
     * FloatingWindowState flags.
     */
    private val host = Host()
    private val activity = host.activity
    /**
     * The spaces are deliberate: downloadUpdatePackage is expected to trim them, and the queued
     * request holds the bare url.
     */
    private val url = mapOf("url" to " https://example.com/u.apk ")

    private fun app(method: String, arguments: Any? = null) = host.call("com.weixiang.yjcdgj/app", method, arguments)

    private fun floating(method: String, arguments: Any? = null) =
        host.call("com.weixiang.yjcdgj/floating_window", method, arguments)

    private fun startedActivity() = shadowOf(activity.application).nextStartedActivity

    /**
     * The reply getFloatingWindowState should give for these two flags.
     */
    private fun state(isShowing: Boolean, isScriptRunning: Boolean) =
        "success" to mapOf("isShowing" to isShowing, "isScriptRunning" to isScriptRunning)

    private fun show(isScriptRunning: Boolean) {
        // Robolectric reports the overlay permission as denied by default, and without it
        // startFloatingWindow answers false and starts no service.
        ShadowSettings.setCanDrawOverlays(true)
        // The padded title shows up trimmed in the window, so the trimming happens before the
        // service gets the title.
        assertEquals("success" to true, floating("startFloatingWindow", mapOf("title" to " 任务 ", "isScriptRunning" to isScriptRunning)))
    }

    @Test
    fun getAppBuildNumber() {
        assertEquals("success" to "673", app("getAppBuildNumber"))
    }

    @Test
    fun prepareUmengAnalyticsInitialization() {
        assertEquals("success" to null, app("prepareUmengAnalyticsInitialization"))
        // preInit is handed the manifest's UMENG_APPKEY and UMENG_CHANNEL meta-data, and the
        // UMConfigure stub keeps them, so these strings must match the manifest values.
        assertEquals("placeholder-app-key" to "placeholder-channel", UMConfigure.appKey to UMConfigure.channel)
    }

    @Test
    fun getExportDirectoryPath() {
        val documents = activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!.absolutePath
        assertEquals("success" to documents, host.call("com.weixiang.yjcdgj/export", "getExportDirectoryPath"))
    }

    @Test
    fun unknownMethodsAreNotImplemented() {
        for (kind in listOf("app", "floating_window", "export")) {
            // All three channels answer a method they do not know with notImplemented rather than
            // an error.
            assertEquals("notImplemented" to null, host.call("com.weixiang.yjcdgj/$kind", "unknown"))
        }
    }

    @Test
    fun downloadUpdatePackage() {
        assertEquals("success" to true, app("downloadUpdatePackage", url))
        // Robolectric's DownloadManager shadow keeps each enqueued request by id; downloadId
        // selects the request startUpdateDownload queued.
        val request = shadowOf(shadowOf(activity.getSystemService(DownloadManager::class.java)).getRequest(activity.downloadId))
        assertEquals(Uri.parse("https://example.com/u.apk") to Uri.fromFile(activity.apkFile), request.uri to request.destination)
        // A blank url is refused with false before anything is queued, while a url that
        // DownloadManager rejects becomes an error reply.
        assertEquals("success" to false, app("downloadUpdatePackage", mapOf("url" to " ")))
        assertEquals("error" to "download_update_failed", app("downloadUpdatePackage", mapOf("url" to "ftp://a/u.apk")))
    }

    @Test
    fun completedDownloadAsksToAllowInstallsThenInstalls() {
        app("downloadUpdatePackage", url)
        // The shadow downloads nothing, so the file must be written here; otherwise completion
        // takes the missing-package path shown in the next test.
        activity.apkFile!!.writeText("apk")
        // Installs from this app are not yet allowed, so the first completion opens the
        // per-package setting for unknown sources instead of installing.
        host.completeDownload(STATUS_SUCCESSFUL)
        val settings = startedActivity()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:com.weixiang.yjcdgj", settings.action to settings.dataString)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // Once installs are allowed, the same completion opens the APK through the FileProvider
        // content uri and grants read access.
        host.completeDownload(STATUS_SUCCESSFUL)
        val install = startedActivity()
        val grant = Intent.FLAG_GRANT_READ_URI_PERMISSION
        // Masking with the grant bit checks that read permission is given, whatever other flags
        // the intent carries.
        assertEquals(
            listOf(Intent.ACTION_VIEW, "content://com.weixiang.yjcdgj.update.fileprovider/updates/update.apk", "application/vnd.android.package-archive", grant),
            listOf(install.action, install.dataString, install.type, install.flags and grant),
        )
    }

    @Test
    fun completedDownloadIgnoresOtherIdsAndToastsFailures() {
        app("downloadUpdatePackage", url)
        // Only the broadcast carries id + 1, while the stored request is still marked successful;
        // no toast shows that the receiver ignored it.
        host.completeDownload(STATUS_SUCCESSFUL, activity.downloadId + 1)
        assertNull(ShadowToast.getTextOfLatestToast())
        host.completeDownload(STATUS_FAILED)
        assertEquals("更新包下载失败，请稍后重试", ShadowToast.getTextOfLatestToast())
        // The status is success but the APK file was never written, so a missing-package toast
        // appears and no installer starts.
        host.completeDownload(STATUS_SUCCESSFUL)
        assertEquals("更新包不存在，请重新下载", ShadowToast.getTextOfLatestToast())
        assertNull(startedActivity())
    }

    @Test
    fun hasOverlayPermissionGatesStartFloatingWindow() {
        assertEquals("success" to false, floating("hasOverlayPermission"))
        assertEquals("success" to false, floating("startFloatingWindow", mapOf("title" to "任务")))
        // Host sets service only when a start intent arrives, so null shows that the refused start
        // sent none.
        assertNull(host.service)
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals("success" to true, floating("hasOverlayPermission"))
    }

    @Test
    fun openOverlaySettings() {
        assertEquals("success" to true, floating("openOverlaySettings"))
        val settings = startedActivity()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION to "package:com.weixiang.yjcdgj", settings.action to settings.dataString)
    }

    @Test
    fun startFloatingWindowShowsTitleAndState() {
        show(isScriptRunning = true)
        assertEquals(listOf("任务", "脚本运行中"), host.windowTexts())
        assertEquals(state(true, true), floating("getFloatingWindowState"))
    }

    @Test
    fun setScriptRunningTellsTheServiceOnlyWhileShown() {
        // With no window, setScriptRunning still succeeds and changes the reported flag, but
        // starts no service.
        assertEquals("success" to true, floating("setScriptRunning", mapOf("isScriptRunning" to true)))
        assertNull(host.service)
        assertEquals(state(false, true), floating("getFloatingWindowState"))
        show(isScriptRunning = true)
        floating("setScriptRunning", mapOf("isScriptRunning" to false))
        assertEquals(listOf("任务", "脚本未运行"), host.windowTexts())
    }

    @Test
    fun stopFloatingWindowRemovesIt() {
        show(isScriptRunning = false)
        assertEquals("success" to true, floating("stopFloatingWindow"))
        // overlays leaves out the activity's own decor view, so an empty list means that the
        // floating window was removed from the WindowManager.
        assertEquals(emptyList<View>(), host.overlays())
        assertEquals(state(false, false), floating("getFloatingWindowState"))
    }

    // Drags the window from where it is to toX, releases it and lets it glide.
    private fun drag(view: View, toX: Float): Int {
        // The overlay's own window params, which the drag listener moves and this helper reads.
        val params = view.layoutParams as WindowManager.LayoutParams
        val time = SystemClock.uptimeMillis()
        // Down at the window's current x, a move to toX and up at toX, all with one timestamp and
        // y fixed at 200.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to params.x.toFloat(), MotionEvent.ACTION_MOVE to toX, MotionEvent.ACTION_UP to toX)) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, 200f, 0))
        }
        // Before the glide, the window has followed the finger exactly to toX.
        assertEquals(toX.toInt(), params.x)
        // Moves the main looper's clock on by one second so that the glide animation finishes
        // before x is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return params.x
    }

    @Test
    fun releasedWindowGlidesToTheNearerEdge() {
        show(isScriptRunning = false)
        val view = host.overlays().single()
        // 100 is nearer the left edge, so the window settles at 8 px, which is dpToPx(8) at
        // Robolectric's default density of 1.
        assertEquals(8, drag(view, 100f))
        // 250 is nearer the right edge, so the window settles 8 px from it: screen width minus
        // view width minus 8.
        assertEquals(activity.resources.displayMetrics.widthPixels - view.width - 8, drag(view, 250f))
        (view.layoutParams as WindowManager.LayoutParams).x = 100
        // A press and release without movement leaves the window at 100, so no glide follows a
        // drag that did not move.
        assertEquals(100, drag(view, 100f))
    }
}
