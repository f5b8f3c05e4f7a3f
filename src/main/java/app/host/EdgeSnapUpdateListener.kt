/*
 * Copies each animated x value from the edge-snap animator into the window's layout params and
 * pushes them to the window manager, moving the floating window one frame at a time.
 */
package app.host

import android.animation.ValueAnimator
import com.weixiang.yjcdgj.FloatingWindowService

internal class EdgeSnapUpdateListener(
    private val params: android.view.WindowManager.LayoutParams,
    private val service: FloatingWindowService,
    private val view: android.widget.LinearLayout,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        params.x = animator.animatedValue as Int
        service.windowManager?.updateViewLayout(view, params)
    }
}
