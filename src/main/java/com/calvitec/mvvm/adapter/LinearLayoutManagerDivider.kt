/*
 * Reserves an offset after each item that gets a divider, along the layout's main axis. onDraw
 * paints the drawable into that offset. Both methods pick items through hasDivider, so space and
 * drawing always match.
 */
package com.calvitec.mvvm.adapter

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A divider between the items of a list laid out by a LinearLayoutManager of [orientation]: the
 * [drawable] sized by its intrinsic height (vertical) or width (horizontal), inset by [startMargin]
 * and [endMargin] across the list, and after the last item only when [drawLastDivider].
 */
class LinearLayoutManagerDivider(val context: Context, val orientation: Int) : RecyclerView.ItemDecoration() {

    var drawable: Drawable? = null

    var startMargin: Int = 0

    var endMargin: Int = 0

    var drawLastDivider: Boolean = false

    /**
     * This Rect is reused for every child in onDraw, so no object is allocated per frame.
     */
    private val bounds = Rect()

    private fun dividerSize(): Int {
        val divider = drawable ?: return 0
        return if (orientation == RecyclerView.VERTICAL) divider.intrinsicHeight else divider.intrinsicWidth
    }

    /**
     * Children being removed have NO_POSITION and get nothing. With 5 items, positions 0 to 3 get
     * a divider, and position 4 gets one only when drawLastDivider is true.
     */
    private fun hasDivider(view: View, parent: RecyclerView): Boolean {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return false
        val count = parent.adapter?.itemCount ?: 0
        return drawLastDivider || position < count - 1
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (!hasDivider(view, parent)) {
            outRect.setEmpty()
            return
        }
        // A drawable without an intrinsic size reports -1, which becomes 0 here.
        val size = dividerSize().coerceAtLeast(0)
        if (orientation == RecyclerView.VERTICAL) outRect.set(0, 0, 0, size) else outRect.set(0, 0, size, 0)
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val divider = drawable ?: return
        val size = dividerSize().coerceAtLeast(0)
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (!hasDivider(child, parent)) continue
            // The decorated bounds include the offset, so bottom - size draws the divider inside
            // that offset. Adding the translation keeps it under an item that is being animated.
            parent.getDecoratedBoundsWithMargins(child, bounds)
            if (orientation == RecyclerView.VERTICAL) {
                val bottom = bounds.bottom + Math.round(child.translationY)
                divider.setBounds(
                    parent.paddingLeft + startMargin, bottom - size,
                    parent.width - parent.paddingRight - endMargin, bottom
                )
            } else {
                val right = bounds.right + Math.round(child.translationX)
                divider.setBounds(
                    right - size, parent.paddingTop + startMargin,
                    right, parent.height - parent.paddingBottom - endMargin
                )
            }
            divider.draw(canvas)
        }
    }
}
