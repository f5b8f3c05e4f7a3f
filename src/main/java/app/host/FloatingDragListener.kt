/*
 * Lets the user drag the floating window and, after a real drag, animates it to the nearer side.
 * The touch and window start positions and the dragged flag live in Ref holders passed in, so they
 * last between events and are shared with the code that built the listener. A release without a
 * drag returns false, so the touch is not consumed and the view's own tap handling still runs.
 */
package app.host

import android.animation.ValueAnimator
import android.view.MotionEvent
import android.view.View
import com.weixiang.yjcdgj.FloatingWindowService
import kotlin.jvm.internal.Ref
import kotlin.math.abs

internal class FloatingDragListener(
    private val service: FloatingWindowService,
    private val touchStartX: Ref.FloatRef,
    private val touchStartY: Ref.FloatRef,
    private val windowStartX: Ref.IntRef,
    private val windowStartY: Ref.IntRef,
    private val dragged: Ref.BooleanRef,
) : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        // Touches are ignored while the service has no layout params.
        val params = service.layoutParams ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchStartX.element = event.rawX
                touchStartY.element = event.rawY
                windowStartX.element = params.x
                windowStartY.element = params.y
                dragged.element = false
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                val deltaX = event.rawX - touchStartX.element
                val deltaY = event.rawY - touchStartY.element
                // Movement within 3 dp still moves the window but still counts as a tap; at
                // density 2 a 5 px jitter stays under the 6 px threshold.
                if (abs(deltaX) > service.dpToPx(3) || abs(deltaY) > service.dpToPx(3)) {
                    dragged.element = true
                }
                // Positions are measured from the start of the gesture, not step by step, so
                // truncating to Int never builds up drift.
                params.x = windowStartX.element + deltaX.toInt()
                params.y = windowStartY.element + deltaY.toInt()
                service.windowManager?.updateViewLayout(service.rootLayout, params)
                return true
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
            -> {
                if (dragged.element) {
                    snapToEdge(params)
                    return true
                }
                return false
            }
        }
        return false
    }

    // Animates the window to the nearer horizontal screen edge.
    private fun snapToEdge(params: android.view.WindowManager.LayoutParams) {
        val root = service.rootLayout ?: return
        val metrics = service.resources.displayMetrics
        val screenWidth = metrics.widthPixels
        val itemWidth = root.width
        // Compares the window centre with the screen centre: at width 1080, item width 200 and x
        // 300, the centre is 400, which is below 540, so the window goes to 8 dp from the left;
        // otherwise it goes to the right edge with the same margin.
        val targetX = if (params.x + itemWidth / 2 < screenWidth / 2) {
            service.dpToPx(8)
        } else {
            screenWidth - itemWidth - service.dpToPx(8)
        }
        // Only x is animated, so y stays where the finger lifted.
        val animator = ValueAnimator.ofInt(params.x, targetX).apply {
            duration = 180
            addUpdateListener(
                EdgeSnapUpdateListener(
                    params = params,
                    service = service,
                    view = root,
                ),
            )
        }
        animator.start()
    }
}
