package com.rensavan.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A FrameLayout that clips its children into a notched card shape:
 * rounded corners, and the bottom edge curves inward at the center
 * (a semicircular notch).
 */
class NotchedCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val clipPath = Path()
    private var cornerRadius: Float = resources.displayMetrics.density * 16f
    private var notchRadiusFraction: Float = 0.09f  // 9% of view width

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        buildClipPath(w.toFloat(), h.toFloat())
    }

    private fun buildClipPath(width: Float, height: Float) {
        // A zero or negative size leaves the previous path in place rather than building a
        // degenerate one.
        if (width <= 0f || height <= 0f) return

        // The notch radius never drops below 36 px, so on a 200 px wide view it is 36 rather than
        // 18. notchRadiusPx repeats this formula and must stay in step with it.
        val nr  = (width * notchRadiusFraction).coerceAtLeast(36f)
        val cx  = width / 2f
        val cr  = cornerRadius
        val bot = height

        clipPath.reset()
        clipPath.moveTo(0f, cr)
        clipPath.arcTo(RectF(0f, 0f, cr * 2, cr * 2), 180f, 90f)    // TL rounded
        clipPath.lineTo(width - cr, 0f)
        clipPath.arcTo(RectF(width - cr * 2, 0f, width, cr * 2), 270f, 90f) // TR rounded
        clipPath.lineTo(width, bot - cr)
        clipPath.arcTo(RectF(width - cr * 2, bot - cr * 2, width, bot), 0f, 90f) // BR rounded bottom
        clipPath.lineTo(cx + nr, bot)
        // Semicircular notch that bulges UP into the card from the bottom edge
        clipPath.arcTo(RectF(cx - nr, bot - nr, cx + nr, bot + nr), 0f, -180f)
        clipPath.lineTo(cr, bot)
        clipPath.arcTo(RectF(0f, bot - cr * 2, cr * 2, bot), 90f, 90f)        // BL rounded bottom
        clipPath.lineTo(0f, cr)
        clipPath.close()
    }

    override fun dispatchDraw(canvas: Canvas) {
        canvas.save()
        // Until the first size change the path is empty, and clipping to it hides every child.
        canvas.clipPath(clipPath)
        super.dispatchDraw(canvas)
        canvas.restore()
    }

    /** Notch radius in pixels. */
    val notchRadiusPx: Float get() = (width * notchRadiusFraction).coerceAtLeast(36f)

    /** Horizontal center x of the notch. */
    val notchCenterX: Float get() = width / 2f
}
