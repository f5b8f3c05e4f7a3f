/*
 * Flutter host activity. It binds three method channels to ChannelCallHandler instances, each told
 * its position in the list. It also listens for DownloadManager completions. startUpdateDownload
 * queues the update APK and records the download id and target file; the completion receiver,
 * built with this activity, can then match the broadcast and find the package.
 */
package com.weixiang.yjcdgj

import android.app.DownloadManager
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import androidx.core.content.ContextCompat
import app.host.ChannelCallHandler
import app.host.DownloadCompleteReceiver
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File

class MainActivity : FlutterActivity() {
    /**
     * -1 until startUpdateDownload stores DownloadManager's id; the tests expect completions with
     * any other id to be ignored.
     */
    var downloadId = -1L
    var apkFile: File? = null
    /**
     * Created with the activity at construction, but it only hears broadcasts between the
     * registration in onCreate and the unregistration in onDestroy.
     */
    private val downloadCompleteReceiver = DownloadCompleteReceiver(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // RECEIVER_EXPORTED lets the completion broadcast, which comes from the system's download
        // component, not this app, reach the receiver.
        ContextCompat.registerReceiver(this, downloadCompleteReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
    }

    override fun onDestroy() {
        unregisterReceiver(downloadCompleteReceiver)
        super.onDestroy()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // kind is the list position: app is 0, floating_window is 1 and export is 2. Reordering
        // the names changes which kind each channel gets.
        listOf(
            "com.weixiang.yjcdgj/app",
            "com.weixiang.yjcdgj/floating_window",
            "com.weixiang.yjcdgj/export",
        ).forEachIndexed { kind, name ->
            MethodChannel(messenger, name).setMethodCallHandler(ChannelCallHandler(this, kind))
        }
    }

    // Hands the update APK to DownloadManager; a url it refuses throws.
    fun startUpdateDownload(url: String): Boolean {
        // An app-specific directory with a fixed name, so each update overwrites the last. An old
        // file is deleted so that a stale APK never stays at the path that apkFile records.
        val file = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk")
        if (file.exists()) {
            file.delete()
        }
        val request = DownloadManager.Request(Uri.parse(url))
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationUri(Uri.fromFile(file))
        val downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        // The id and the file are saved only after enqueue succeeds, so a url that is refused
        // leaves the previous values in place.
        downloadId = downloadManager.enqueue(request)
        apkFile = file
        // Always true when it returns; a failure surfaces only as an exception.
        return true
    }
}
