/*
 * An image view that draws its drawable through its own Matrix, so pinch, drag and double-tap can
 * zoom and pan. fit resets the matrix to the centred whole-image fit with zoom 1, and it runs when
 * the drawable or the view size changes. zoomBy and drags post changes onto that matrix, then
 * keepInside corrects the translation and applies it. zoom tracks the scale relative to the fit,
 * and the touch handler uses it to decide whether the parent may take swipes.
 */
package com.elritor.app

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/**
 * 图片查看页的一页：整图适配显示，双指缩放（1～4 倍）、放大后拖动（不越出图片边界）、双击切换缩放。
 * 单击仍是 click；未放大时横向滑动交给 ViewPager2 翻页。
 */
class TouchImageView(context: Context) : AppCompatImageView(context) {

    private val imgMatrix = Matrix()
    /** 相对适配大小的倍数，1 为整图适配 */
    private var zoom = 1f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean { zoomBy(d.scaleFactor, d.focusX, d.focusY); return true }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean = performClick()
        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (zoom > 1f) fit() else zoomBy(2.5f, e.x, e.y)
            return true
        }
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            // At fit size a scroll is not consumed and does not pan.
            if (zoom <= 1f) return false
            imgMatrix.postTranslate(-dx, -dy); keepInside(); return true
        }
    })

    init { scaleType = ScaleType.MATRIX }

    override fun setImageDrawable(drawable: Drawable?) { super.setImageDrawable(drawable); fit() }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) { super.onSizeChanged(w, h, oldw, oldh); fit() }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        // 放大或双指时自己处理，否则让 ViewPager2 拦截横滑
        parent?.requestDisallowInterceptTouchEvent(zoom > 1f || event.pointerCount > 1)
        // Returning true keeps the rest of each gesture coming to this view.
        return true
    }

    private fun fit() {
        val d = drawable ?: return
        // Before layout, or without an intrinsic size, there is nothing to fit, and a later size
        // change calls fit again.
        if (width == 0 || height == 0 || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return
        imgMatrix.setRectToRect(RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()),
            RectF(0f, 0f, width.toFloat(), height.toFloat()), Matrix.ScaleToFit.CENTER)
        zoom = 1f
        imageMatrix = imgMatrix
    }

    private fun zoomBy(factor: Float, fx: Float, fy: Float) {
        // The factor is clamped so zoom stays within 1 to 4. For example, at zoom 3 a factor of 2
        // becomes 4/3, giving zoom 4, and a double tap from 1 gives 2.5.
        val f = (zoom * factor).coerceIn(1f, 4f) / zoom
        zoom *= f
        imgMatrix.postScale(f, f, fx, fy)
        keepInside()
    }

    /** 图片窄于视图的方向居中，宽于视图的方向不露出空白 */
    private fun keepInside() {
        val d = drawable ?: return
        val r = RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        imgMatrix.mapRect(r)
        fun shift(start: Float, end: Float, size: Float): Float = when {
            // A side no larger than the view is centred. For example, an image 600 wide with left
            // 50 in a 1000-wide view shifts by 150, to left 200. A larger side is pulled back to
            // close a gap at its start or its end.
            end - start <= size -> (size - (end - start)) / 2 - start
            start > 0 -> -start
            end < size -> size - end
            else -> 0f
        }
        imgMatrix.postTranslate(shift(r.left, r.right, width.toFloat()), shift(r.top, r.bottom, height.toFloat()))
        imageMatrix = imgMatrix
    }
}
