/*
 * Shows a small draggable overlay with a title and a script-state label, driven only by intents
 * that reach onStartCommand: show, set-running and hide. showWindow builds the views and adds them
 * to the WindowManager once; later calls only change the text. showState reads the running flag
 * from FloatingWindowState, so onStartCommand writes that flag before calling it. removeWindow
 * undoes the add and clears isShowing. It runs both on hide and in onDestroy.
 */
package com.weixiang.yjcdgj

import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.Gravity
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import android.widget.LinearLayout
import android.widget.TextView
import app.host.FloatingDragListener
import app.host.FloatingWindowState
import app.host.RoundRectDrawable
import app.host.ShadowCardDrawable
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

class FloatingWindowService : Service() {
    var windowManager: WindowManager? = null
    var layoutParams: LayoutParams? = null
    var rootLayout: LinearLayout? = null
    private var titleView: TextView? = null
    private var stateView: TextView? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "com.weixiang.yjcdgj.action.SHOW_FLOATING_WINDOW" -> {
                // The flag is written before showWindow so that the label showState builds matches
                // the request.
                FloatingWindowState.isScriptRunning = intent.getBooleanExtra("extra_script_running", false)
                showWindow(intent.getStringExtra("extra_title") ?: "")
            }

            "com.weixiang.yjcdgj.action.SET_SCRIPT_RUNNING" -> {
                FloatingWindowState.isScriptRunning = intent.getBooleanExtra("extra_script_running", false)
                // When no window exists, stateView is null and nothing is drawn, but the flag
                // still changes, so getFloatingWindowState reports the new value.
                showState()
            }

            "com.weixiang.yjcdgj.action.HIDE_FLOATING_WINDOW" -> {
                removeWindow()
                // The window is removed before stopSelf, so onDestroy's own removeWindow then
                // finds rootLayout null and only clears the flag again.
                stopSelf()
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until a new
        // start intent arrives.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        removeWindow()
        super.onDestroy()
    }

    /**
     * Rounds to the nearest pixel; for example, at density 1.5, 12 dp gives 18 px and 10 dp gives
     * 15 px.
     */
    fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).roundToInt()

    private fun showWindow(title: String) {
        // Only the first show builds and adds the window; a later show keeps the same views and
        // position and only updates the title and label.
        if (rootLayout == null) {
            val padding = dpToPx(12)
            titleView = TextView(this).apply { setTextColor(Color.rgb(33, 33, 33)) }
            stateView = TextView(this).apply {
                setTextColor(Color.WHITE)
                // Integer division: at density 2, the padding is 24 px, and the label's top and
                // bottom padding is 24 / 3 = 8 px.
                setPadding(padding, padding / 3, padding, padding / 3)
            }
            val root = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = ShadowCardDrawable()
                setPadding(padding, padding, padding, padding)
                addView(titleView)
                addView(stateView)
                // New holders are made each time the window is built, so nothing from a removed
                // window's drag carries over to the next one.
                setOnTouchListener(
                    FloatingDragListener(
                        this@FloatingWindowService,
                        Ref.FloatRef(),
                        Ref.FloatRef(),
                        Ref.IntRef(),
                        Ref.IntRef(),
                        Ref.BooleanRef(),
                    ),
                )
            }
            // FLAG_NOT_FOCUSABLE keeps key and input-method focus with the app below, while
            // touches on the window still reach the drag listener.
            val params = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                LayoutParams.TYPE_APPLICATION_OVERLAY,
                LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT,
            ).apply {
                // With TOP or START, x and y are offsets from the top-left corner; the drag
                // listener and the tests read and move params.x.
                gravity = Gravity.TOP or Gravity.START
                x = dpToPx(8)
                y = dpToPx(120)
            }
            windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
            // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission. The fields are
            // set only after addView returns, so if it throws, rootLayout stays null and the next
            // show tries again.
            windowManager?.addView(root, params)
            layoutParams = params
            rootLayout = root
            FloatingWindowState.isShowing = true
        }
        titleView?.text = title
        showState()
    }

    private fun showState() {
        val running = FloatingWindowState.isScriptRunning
        stateView?.text = if (running) "脚本运行中" else "脚本未运行"
        // The label gets a new green or grey rounded background, radius 10 dp, on every call, so
        // its colour always follows the flag.
        stateView?.background = RoundRectDrawable(
            if (running) Color.rgb(46, 125, 50) else Color.rgb(117, 117, 117),
            dpToPx(10).toFloat(),
        )
    }

    private fun removeWindow() {
        // Removes only a view that this service added, then drops the reference so that a later
        // show builds a new window.
        rootLayout?.let { windowManager?.removeView(it) }
        rootLayout = null
        FloatingWindowState.isShowing = false
    }
}
