// Stand-in for the Umeng SDK's UMConfigure: preInit only keeps what it was given.
package com.umeng.commonsdk

import android.content.Context

object UMConfigure {
    var appKey: String? = null
    var channel: String? = null

    @JvmStatic
    fun preInit(context: Context, appKey: String?, channel: String?) {
        this.appKey = appKey
        this.channel = channel
    }
}
