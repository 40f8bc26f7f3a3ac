/*
 * Drives a ViewPager2 by hand. Each call to start, stop, a setter or a lifecycle event goes
 * through schedule, which posts one tick only while the three gating flags allow it. Each tick
 * moves one page and then calls schedule again. A move is a fake drag of one page width, animated
 * over autoScrollDuration. After the last page, a move jumps to page 0 without animation.
 * ON_DESTROY stops the banner, cancels a running drag and detaches the observer.
 */
package com.calvitec.library.banner.impl.ybanner

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

/**
 * A ViewPager2 that advances its pages by itself every [setAutoScrollInterval] ms, each move taking
 * [setAutoScrollDuration] ms, while auto-scroll is enabled, [start] was called and the lifecycle
 * (if given) is resumed.
 */
class YBanner : FrameLayout, LifecycleEventObserver {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    val viewPager2: ViewPager2 = ViewPager2(context).apply {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    /** The RecyclerView inside the pager. */
    val rcv: RecyclerView = viewPager2.getChildAt(0) as RecyclerView

    /**
     * schedule posts a tick only when canAutoScroll and isStarted are true and isPausedByLifecycle
     * is false.
     */
    private var canAutoScroll = true
    private var autoScrollDuration = 500
    private var autoScrollInterval = 3000L
    private var isStarted = false
    private var isPausedByLifecycle = false
    private var lifecycleOwner: LifecycleOwner? = null
    private var scrollAnimator: ValueAnimator? = null

    /**
     * The tick re-arms itself through schedule, so ticks start one interval apart. If the interval
     * is shorter than the duration, a tick can land during a drag, and scrollToNextPage then skips
     * it.
     */
    private val autoScrollTask = Runnable {
        scrollToNextPage()
        schedule()
    }

    init {
        addView(viewPager2)
    }

    fun setLifecycle(owner: LifecycleOwner?) {
        lifecycleOwner?.lifecycle?.removeObserver(this)
        lifecycleOwner = owner
        // This flag is preset because addObserver replays only the events up to the owner's
        // current state, and so never sends ON_PAUSE. A null owner never pauses the banner.
        isPausedByLifecycle = owner != null && !owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        owner?.lifecycle?.addObserver(this)
        schedule()
    }

    fun setCanAutoScroll(enable: Boolean) {
        canAutoScroll = enable
        schedule()
    }

    /**
     * There is no reschedule here: the new duration applies from the next move.
     */
    fun setAutoScrollDuration(duration: Int) {
        autoScrollDuration = duration
    }

    fun setAutoScrollInterval(time: Long) {
        autoScrollInterval = time
        schedule()
    }

    fun start() {
        isStarted = true
        schedule()
    }

    fun stop() {
        isStarted = false
        schedule()
    }

    /**
     * Removing first means repeated calls never stack two pending ticks. Each call restarts the
     * countdown.
     */
    private fun schedule() {
        removeCallbacks(autoScrollTask)
        if (canAutoScroll && isStarted && !isPausedByLifecycle) {
            postDelayed(autoScrollTask, autoScrollInterval)
        }
    }

    private fun scrollToNextPage() {
        val count = viewPager2.adapter?.itemCount ?: return
        if (count < 2 || viewPager2.isFakeDragging) return
        val next = viewPager2.currentItem + 1
        // For example, with 5 pages and currentItem 4, next is 5, so the pager jumps to 0.
        if (next >= count) {
            viewPager2.setCurrentItem(0, false)
            return
        }
        val pageSize = if (viewPager2.orientation == ViewPager2.ORIENTATION_HORIZONTAL) {
            rcv.width - rcv.paddingLeft - rcv.paddingRight
        } else {
            rcv.height - rcv.paddingTop - rcv.paddingBottom
        }
        // This falls back to setCurrentItem when the page is not measured yet, when the duration
        // is not positive (an instant jump) or when beginFakeDrag refuses.
        if (pageSize <= 0 || autoScrollDuration <= 0 || !viewPager2.beginFakeDrag()) {
            viewPager2.setCurrentItem(next, autoScrollDuration > 0)
            return
        }
        // dragged holds the offset already applied, so each update drags only the difference. With
        // pageSize 1080 and values 300 then 700, the drags are -300 then -400, and they add up to
        // -1080, one page forward.
        var dragged = 0
        scrollAnimator = ValueAnimator.ofInt(0, pageSize).apply {
            duration = autoScrollDuration.toLong()
            addUpdateListener {
                val value = it.animatedValue as Int
                viewPager2.fakeDragBy(-(value - dragged).toFloat())
                dragged = value
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // cancel also reaches onAnimationEnd, so a cancelled drag is ended here too.
                    if (viewPager2.isFakeDragging) viewPager2.endFakeDrag()
                }
            })
            start()
        }
    }

    /**
     * Events other than these three return without rescheduling.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> isPausedByLifecycle = false
            Lifecycle.Event.ON_PAUSE -> isPausedByLifecycle = true
            Lifecycle.Event.ON_DESTROY -> {
                isStarted = false
                scrollAnimator?.cancel()
                source.lifecycle.removeObserver(this)
                lifecycleOwner = null
            }
            else -> return
        }
        schedule()
    }
}
