/*
 * Draws a light grey rounded card over a soft shadow. First a translucent black rounded rectangle,
 * inset slightly, is drawn, then the fill is drawn with its bottom raised by 3 dp, so the shadow
 * shows along the lower edge. Alpha and the colour filter apply to both paints.
 */
package app.host

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics

internal class ShadowCardDrawable : Drawable() {
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(45, 0, 0, 0)
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(238, 238, 238)
    }

    override fun draw(canvas: Canvas) {
        // Sizes are given in dp and scaled by the canvas density, falling back to 1 when the
        // canvas reports 0; at 480 dpi the factor is 3, so the radius becomes 54 px.
        val density = canvas.density.takeIf { it > 0 }?.let { it.toFloat() / DisplayMetrics.DENSITY_DEFAULT } ?: 1f
        val radius = 18f * density
        val shadowRect = RectF(bounds).apply {
            inset(2f * density, 3f * density)
        }
        canvas.drawRoundRect(shadowRect, radius, radius, shadowPaint)

        val fillRect = RectF(bounds).apply {
            bottom -= 3f * density
        }
        canvas.drawRoundRect(fillRect, radius, radius, fillPaint)
    }

    override fun setAlpha(alpha: Int) {
        shadowPaint.alpha = alpha
        fillPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        shadowPaint.colorFilter = colorFilter
        fillPaint.colorFilter = colorFilter
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }
}
