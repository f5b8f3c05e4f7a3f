/*
 * Takes the DownloadManager completion broadcast for the update download that MainActivity is
 * tracking and passes the finished APK to the system package installer. It reads
 * activity.downloadId and activity.apkFile, so both must be set before the broadcast arrives;
 * broadcasts for other download ids are ignored. A failed download or a missing file shows a
 * toast. On Android O and later without install permission, it opens the unknown-sources settings
 * page and stops, and installation is not resumed from here.
 */
package app.host

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import com.weixiang.yjcdgj.MainActivity

internal class DownloadCompleteReceiver(
    private val activity: MainActivity,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        if (completedId != activity.downloadId) {
            return
        }
        val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(completedId)
        // An empty cursor or a missing status column both count as failure; use closes the cursor
        // on every path.
        val isSuccess = downloadManager.query(query).use { cursor ->
            if (cursor.moveToFirst()) {
                val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                if (statusIndex < 0) {
                    false
                } else {
                    cursor.getInt(statusIndex) == DownloadManager.STATUS_SUCCESSFUL
                }
            } else {
                false
            }
        }

        if (!isSuccess) {
            Toast.makeText(context, "更新包下载失败，请稍后重试", Toast.LENGTH_SHORT).show()
            return
        }

        // If no file was recorded, it returns silently without a toast.
        val apkFile = activity.apkFile ?: return
        if (!apkFile.exists()) {
            Toast.makeText(activity, "更新包不存在，请重新下载", Toast.LENGTH_SHORT).show()
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${activity.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            Toast.makeText(activity, "请允许安装未知来源应用后继续更新", Toast.LENGTH_LONG).show()
            activity.startActivity(intent)
            return
        }

        // getUriForFile throws IllegalArgumentException unless the authority matches a declared
        // FileProvider whose paths cover apkFile.
        val uri = FileProvider.getUriForFile(
            activity,
            "com.weixiang.yjcdgj.update.fileprovider",
            apkFile,
        )
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The read grant lets the installer open the content URI, which it could not read
            // otherwise.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(installIntent)
    }
}
