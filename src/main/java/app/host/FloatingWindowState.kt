/*
 * Two flags, shared by the floating window service and the tests, record whether the overlay is
 * shown and whether the script runs; prepareUmengAnalytics hands manifest meta-data to
 * UMConfigure.preInit.
 */
package app.host

import android.content.Context
import android.content.pm.PackageManager
import com.umeng.commonsdk.UMConfigure

internal object FloatingWindowState {
    var isShowing = false
    var isScriptRunning = false

    fun prepareUmengAnalytics(context: Context) {
        // metaData is null when the manifest declares none, and then both values reach preInit as
        // null.
        val metaData = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData
        UMConfigure.preInit(context, metaData?.getString("UMENG_APPKEY"), metaData?.getString("UMENG_CHANNEL"))
    }
}
