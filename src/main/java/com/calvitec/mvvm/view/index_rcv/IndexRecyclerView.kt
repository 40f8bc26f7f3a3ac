/*
 * Draws an index bar over the list from the adapter's index list and keeps its highlight on the
 * group of the first visible item through a scroll listener. A touch on the bar becomes a jump to
 * that group. Visibility is a flag plus an animator whose progress, set through
 * setAnimatorProgress, fades every colour in from transparent. A posted dismissAction hides the
 * bar after dismissDelay unless a finger is on it.
 */
package com.calvitec.mvvm.view.index_rcv

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView with an index bar at its end, drawn from its adapter's
 * [IndexRecyclerViewAdapter.getIndexList] through [indexDecoration]. A touch on the bar jumps to
 * that group; the bar shows while the list scrolls, highlights the group on top, and hides after
 * [dismissDelay].
 */
open class IndexRecyclerView : RecyclerView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    var indexDecoration: IndexDecoration = DefIndexDecoration()

    var indexBarColor: Int = 0x66000000
    var indexTextColor: Int = Color.WHITE
    var indexSelectedTextColor: Int = Color.YELLOW
    /**
     * 0x99000000 is beyond Int's range, so the literal is a Long; toInt keeps its 32 bits as an
     * ARGB Int.
     */
    var previewColor: Int = 0x99000000.toInt()
    var dismissDelay: Long = 2000

    /**
     * Sizes are in dp converted to pixels: at density 2 the bar is 40 px wide, each row is 36 px
     * tall and the preview is 128 px square.
     */
    private val density = resources.displayMetrics.density
    private val indexBarWidth = 20 * density
    private val indexItemHeight = 18 * density
    private val previewSize = 64 * density

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 12 * resources.displayMetrics.scaledDensity
    }
    private val barRect = RectF()
    private val previewRect = RectF()

    private val animator = IndexRecyclerViewAnimatorFactory(this).invoke()
    private val argbEvaluator = IndexRecyclerViewArgbEvaluatorFactory.invoke()
    private val dismissAction = IndexRecyclerViewDismissActionFactory(this).invoke()

    private var isShowing = false
    private var animatorProgress = 0f
    private var isTouchingBar = false

    /** The highlighted index bar position. */
    var selectedIndexBarPosition = 0
        private set

    /**
     * Null when the adapter does not implement IndexRecyclerViewAdapter; then nothing is drawn and
     * every touch goes to the list.
     */
    private val indexAdapter: IndexRecyclerViewAdapter<*>?
        get() = adapter as? IndexRecyclerViewAdapter<*>

    init {
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only a LinearLayoutManager, or a subclass of it, gives a first visible position;
                // with any other layout manager the highlight never follows scrolling.
                val first = (layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: return
                if (first == NO_POSITION) return
                indexAdapter?.let { selectedIndexBarPosition = it.getIndexBarPositionByAdapterPosition(first) }
                // RecyclerView also reports onScrolled with 0, 0 after a layout change, which
                // updates the highlight without showing the bar.
                if (dx != 0 || dy != 0) showIndexBar()
                invalidate()
            }
        })
    }

    fun isIndexBarShowing(): Boolean = isShowing

    fun setAnimatorProgress(progress: Float) {
        animatorProgress = progress
        invalidate()
    }

    fun showIndexBar() {
        // Removing the pending dismissal first means each scroll restarts the countdown. While the
        // bar is touched nothing is posted, and ACTION_UP posts it.
        removeCallbacks(dismissAction)
        if (!isShowing) {
            isShowing = true
            animator.start()
        }
        if (!isTouchingBar) postDelayed(dismissAction, dismissDelay)
    }

    fun hideIndexBar() {
        removeCallbacks(dismissAction)
        if (isShowing && !isTouchingBar) {
            isShowing = false
            animator.start()
        }
    }

    private fun updateBarRect(count: Int) {
        val barHeight = count * indexItemHeight
        val left = width - paddingRight - indexBarWidth
        // The bar is centred vertically: in a view 1000 px tall with 10 rows of 36 px, it spans
        // 320 to 680.
        val top = (height - barHeight) / 2f
        barRect.set(left, top, left + indexBarWidth, top + barHeight)
    }

    override fun draw(c: Canvas) {
        super.draw(c)
        val indexes = indexAdapter?.getIndexList() ?: return
        if (indexes.isEmpty() || animatorProgress <= 0f) return
        updateBarRect(indexes.size)
        // Each channel moves linearly from transparent: at progress 0.5, 0x66000000 becomes
        // 0x33000000.
        val fade = { color: Int -> argbEvaluator.evaluate(animatorProgress, Color.TRANSPARENT, color) as Int }
        indexDecoration.drawIndexBarBg(c, paint, barRect, fade(indexBarColor))
        // Ascent is negative, so this is the offset from the baseline to the glyph centre;
        // subtracting it centres the text on centerY.
        val textOffset = (paint.descent() + paint.ascent()) / 2
        indexes.forEachIndexed { i, index ->
            paint.color = fade(if (i == selectedIndexBarPosition) indexSelectedTextColor else indexTextColor)
            val centerY = barRect.top + indexItemHeight * (i + 0.5f)
            c.drawText(index.index, barRect.centerX(), centerY - textOffset, paint)
        }
        if (isTouchingBar) {
            // getOrNull covers a selection left over from a longer index list.
            val index = indexes.getOrNull(selectedIndexBarPosition) ?: return
            previewRect.set(
                (width - previewSize) / 2, (height - previewSize) / 2,
                (width + previewSize) / 2, (height + previewSize) / 2
            )
            indexDecoration.drawPreviewBg(c, paint, previewRect, fade(previewColor), previewSize / 4)
            paint.color = fade(indexTextColor)
            c.drawText(index.index, previewRect.centerX(), previewRect.centerY() - textOffset, paint)
        }
    }

    private fun touchOnBar(y: Float) {
        val adapter = indexAdapter ?: return
        val count = adapter.getIndexList().size
        if (count == 0) return
        // The row comes from the touch height and is clamped: with top 320 and rows of 36 px, y
        // 400 gives row 2, and any y above the bar gives 0.
        val position = ((y - barRect.top) / indexItemHeight).toInt().coerceIn(0, count - 1)
        selectedIndexBarPosition = position
        val adapterPosition = adapter.getAdapterPositionByIndexBarPosition(position)
        (layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(adapterPosition, 0)
            ?: scrollToPosition(adapterPosition)
        invalidate()
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        val indexes = indexAdapter?.getIndexList()
        if (e.actionMasked == MotionEvent.ACTION_DOWN && !indexes.isNullOrEmpty()) {
            updateBarRect(indexes.size)
            // The area is tested even while the bar is hidden, so a down there still shows the bar
            // and takes the gesture.
            if (barRect.contains(e.x, e.y)) {
                isTouchingBar = true
                showIndexBar()
                touchOnBar(e.y)
                // Intercepting sends the rest of this gesture to onTouchEvent.
                return true
            }
        }
        return super.onInterceptTouchEvent(e)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (!isTouchingBar) return super.onTouchEvent(e)
        when (e.actionMasked) {
            MotionEvent.ACTION_MOVE -> touchOnBar(e.y)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                isTouchingBar = false
                postDelayed(dismissAction, dismissDelay)
                invalidate()
            }
        }
        return true
    }
}
