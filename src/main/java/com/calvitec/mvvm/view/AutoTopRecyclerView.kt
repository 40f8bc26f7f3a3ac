/*
 * Wraps a RecyclerView in a frame and overlays a small floating button at the bottom end that
 * takes the list back to its start. Each time scrolling comes to rest, the scroll listener
 * compares the current offset with a threshold to show or hide the button. A click either jumps or
 * smooth-scrolls to position 0, depending on how far the list is from the top. It then hides the
 * button and calls the optional click callback. All three constructors run the same setup, so the
 * list and the button exist however the view is created.
 */
package com.calvitec.mvvm.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.calvitec.mvvm.R
import com.calvitec.mvvm.utils.activity.dip
import com.calvitec.mvvm.widget.BaseFrameLayout

/**
 * 为滚动的RecyclerView自动添加一个回到顶部的按钮
 */
open class AutoTopRecyclerView : BaseFrameLayout {
    /**
     * Created lazily, but it is forced during construction, where it is added to fill the whole
     * frame with MATCH_PARENT (-1) in both directions.
     */
    val rcv: RecyclerView by lazy { RecyclerView(context) }

    /**
     * Offset, passed through dip, beyond which the button is shown once scrolling stops.
     */
    private var showToTopButtonOffset = 1000
    /**
     * Larger offset, passed through dip, beyond which a click jumps straight to the top instead of
     * animating, so a long list does not smooth-scroll through every item.
     */
    private var needShowToTopButtonOffset = 2000

    constructor(context: Context) : super(context) {
        addView(rcv, LayoutParams(-1, -1))
        // Only the idle state is checked, so the button's visibility is re-evaluated once per drag
        // or fling rather than on every scroll frame.
        rcv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    isShowActionButton()
                }
            }
        })
        floatActionButton.apply {
            // Starts hidden and appears only after a scroll comes to rest past the show offset.
            hide()
            setImageResource(R.drawable.scroll_to_top)
            size = FloatingActionButton.SIZE_MINI
            setOnClickListener {
                if (scroll > dip(needShowToTopButtonOffset)) {
                    rcv.scrollToPosition(0)
                } else {
                    rcv.smoothScrollToPosition(0)
                }
                hide()
                onFloatButtonClickListener?.invoke(floatActionButton)
            }
        }
        // WRAP_CONTENT (-2) sized and anchored to the bottom end, with an end margin of 16 and a
        // bottom margin of 32, both passed through dip.
        LayoutParams(-2, -2).apply {
            gravity = Gravity.BOTTOM or Gravity.END
            setMargins(0, 0, dip(16), dip(32))
        }.run { addView(floatActionButton, this) }
    }

    /**
     * Constructor used when the view is inflated from XML. It repeats the same setup as the
     * single-argument constructor.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        addView(rcv, LayoutParams(-1, -1))
        rcv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    isShowActionButton()
                }
            }
        })
        floatActionButton.apply {
            hide()
            setImageResource(R.drawable.scroll_to_top)
            size = FloatingActionButton.SIZE_MINI
            setOnClickListener {
                if (scroll > dip(needShowToTopButtonOffset)) {
                    rcv.scrollToPosition(0)
                } else {
                    rcv.smoothScrollToPosition(0)
                }
                hide()
                onFloatButtonClickListener?.invoke(floatActionButton)
            }
        }
        LayoutParams(-2, -2).apply {
            gravity = Gravity.BOTTOM or Gravity.END
            setMargins(0, 0, dip(16), dip(32))
        }.run { addView(floatActionButton, this) }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        addView(rcv, LayoutParams(-1, -1))
        rcv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    isShowActionButton()
                }
            }
        })
        floatActionButton.apply {
            hide()
            setImageResource(R.drawable.scroll_to_top)
            size = FloatingActionButton.SIZE_MINI
            setOnClickListener {
                if (scroll > dip(needShowToTopButtonOffset)) {
                    rcv.scrollToPosition(0)
                } else {
                    rcv.smoothScrollToPosition(0)
                }
                hide()
                onFloatButtonClickListener?.invoke(floatActionButton)
            }
        }
        LayoutParams(-2, -2).apply {
            gravity = Gravity.BOTTOM or Gravity.END
            setMargins(0, 0, dip(16), dip(32))
        }.run { addView(floatActionButton, this) }
    }

    /**
     * Its lazy delegate is created with the other property initializers before any secondary
     * constructor body runs. The constructors can therefore use it even though it is declared
     * below them.
     */
    val floatActionButton: FloatingActionButton by lazy { FloatingActionButton(context) }

    private var onFloatButtonClickListener: ((FloatingActionButton) -> Unit)? = null

    /** 设置回到顶部按钮的点击回调（在回到顶部并隐藏按钮之后调用） */
    fun setOnFloatButtonClickListener(l: ((FloatingActionButton) -> Unit)?) {
        onFloatButtonClickListener = l
    }

    private fun isShowActionButton() {
        if (scroll > dip(showToTopButtonOffset)) {
            floatActionButton.show()
        } else {
            floatActionButton.hide()
        }
    }

    /**
     * Returns the larger of the absolute vertical and horizontal offsets, so one getter serves
     * either layout orientation. At the top, both offsets are 0, which never exceeds a threshold,
     * so the button is hidden.
     */
    private val scroll: Int
        get() {
            val x = Math.abs(rcv.computeVerticalScrollOffset())
            val y = Math.abs(rcv.computeHorizontalScrollOffset())
            return Math.max(x, y)
        }
}
