/*
 * Robolectric tests for the library's custom views, each building a view in a started activity,
 * hosting it at a fixed size and driving it with synthetic touches, nested-scroll calls or pager
 * changes before checking layout, scroll offsets, listener calls or drawn pixels. The small
 * classes at the top expose what the views keep internal: RecordingParent logs disallow-intercept
 * requests, the Inflated subclasses call onFinishInflate by hand, and Group with GroupAdapter
 * supply grouped data to IndexRecyclerView. Tests that wait on animations or smooth scrolls call
 * idle and layoutView, often in loops, before asserting.
 */
package com.calvitec.mvvm.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.calvitec.mvvm.R
import com.calvitec.mvvm.base.livedata.data
import com.calvitec.mvvm.hostView
import com.calvitec.mvvm.idle
import com.calvitec.mvvm.layoutView
import com.calvitec.mvvm.resetClickDebounce
import com.calvitec.mvvm.scrollableList
import com.calvitec.mvvm.startTestActivity
import com.calvitec.mvvm.utils.activity.setOnDoubleClickListener
import com.calvitec.mvvm.view.index_rcv.IndexRecyclerView
import com.calvitec.mvvm.view.index_rcv.SampleIndex
import com.calvitec.mvvm.view.index_rcv.SampleIndexRecyclerViewAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Records what its children ask of it. */
class RecordingParent(context: Context) : FrameLayout(context) {
    /**
     * Holds every requestDisallowInterceptTouchEvent flag in call order, so tests can compare the
     * whole sequence.
     */
    val disallow = mutableListOf<Boolean>()
    /**
     * The call is not passed to super, so the parent only records the requests and its own
     * intercept state is left unchanged.
     */
    override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        disallow += disallowIntercept
    }
}

/**
 * Exposes the protected onFinishInflate, which a view built in code never gets called.
 */
class InflatedScrollPagerView(context: Context, direction: Int) : ScrollPagerView(context, direction) {
    fun finishInflate() = onFinishInflate()
}

class InflatedSwitchView(context: Context, attrs: AttributeSet?) : SimpleSwitchView(context, attrs) {
    fun finishInflate() = onFinishInflate()
    /**
     * Plain TextViews serve as the loading and other views, so the switch test can check their
     * visibility.
     */
    override fun getDefaultLoadingView(parent: FrameLayout): View = TextView(context)
    override fun getDefaultOtherView(parent: FrameLayout): View = TextView(context)
}

/**
 * An index group whose row count is given directly, e.g. Group("A", 5) has five rows.
 */
class Group(index: String, private val count: Int) : SampleIndex(index) {
    override fun getDataCount() = count
}

/**
 * Each row is a 100 px tall TextView showing the group index and the row number within the group,
 * such as "B3"; index headers bind nothing.
 */
class GroupAdapter : SampleIndexRecyclerViewAdapter<Group, RecyclerView.ViewHolder, RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(TextView(parent.context).apply { layoutParams = ViewGroup.LayoutParams(-1, 100) }) {}
    override fun onBindIndexViewHolder(holder: RecyclerView.ViewHolder, position: Int, item: Group) {}
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, item: Group, subPosition: Int) {
        (holder.itemView as TextView).text = "${item.index}$subPosition"
    }
}

@RunWith(RobolectricTestRunner::class)
class ViewsTest {

    /**
     * Builds an AttributeSet from pairs of attr id and string value, as a layout file would supply
     * them.
     */
    private fun attrs(vararg pairs: Pair<Int, String>): AttributeSet =
        Robolectric.buildAttributeSet().apply { pairs.forEach { addAttribute(it.first, it.second) } }.build()

    /**
     * A single-pointer event at time 0 with no meta state.
     */
    private fun ev(action: Int, x: Float, y: Float) = MotionEvent.obtain(0, 0, action, x, y, 0)

    @Test
    fun autoTopListShowsItsButtonPastTheThresholdAndAClickGoesBackToTop() {
        val view = AutoTopRecyclerView(startTestActivity())
        // The inner list is exposed as rcv and gets 100 rows of 200 px, 20000 px in all, so a 5000
        // px scroll passes the button's threshold.
        view.rcv.layoutManager = LinearLayoutManager(view.context)
        view.rcv.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(View(parent.context).apply { layoutParams = ViewGroup.LayoutParams(-1, 200) }) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            override fun getItemCount() = 100
        }
        hostView(view, 500, 1000)
        var clicked: View? = null
        view.setOnFloatButtonClickListener { clicked = it }
        view.rcv.smoothScrollBy(0, 5000)
        // The smooth scroll runs over frames, so time is advanced and the view is laid out again
        // 40 times at 100 ms steps before the button is checked.
        for (i in 0 until 40) { idle(100); layoutView(view, 500, 1000) }
        assertEquals(View.VISIBLE, view.floatActionButton.visibility)
        // The click both calls the listener with the button and scrolls back, which again needs
        // time to run before the first visible item is 0.
        view.floatActionButton.performClick()
        for (i in 0 until 40) { idle(100); layoutView(view, 500, 1000) }
        assertSame(view.floatActionButton, clicked)
        assertEquals(0, (view.rcv.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
    }

    @Test
    fun bottomNavigateSelectsTabsAndKeepsAPagerInStep() {
        val activity = startTestActivity()
        val nav = BottomNavigateView(activity)
        // At 900 px wide, three tabs split the bar evenly into 300 px each.
        activity.root.addView(nav, FrameLayout.LayoutParams(900, 100))
        layoutView(nav, 900, 100)
        val bound = mutableMapOf<Int, Boolean>()
        val data = mutableListOf("a", "b", "c")
        // The adapter holds this same list, so adding "d" later shows up as a fourth item.
        nav.setBottomNavigateAdapter(object : BottomNavigateView.BottomNavigateAdapter<String>(data) {
            override fun getItemView(parent: ViewGroup, lp: ViewGroup.LayoutParams): View = TextView(parent.context)
            // Records the selected flag per position on each bind; after the first bind, only
            // position 0 is selected.
            override fun onBindItemView(itemView: View, data: String, position: Int, isSelect: Boolean) {
                bound[position] = isSelect
            }
        })
        idle()
        layoutView(nav, 900, 100)
        assertEquals(300, nav.getChildAt(0).width)
        assertEquals(mapOf(0 to true, 1 to false, 2 to false), bound)
        resetClickDebounce()
        // Clicking the third tab publishes 2 through currentIndexData.
        nav.getChildAt(2).performClick()
        assertEquals(2, nav.currentIndexData.data)
        val pager = ViewPager2(activity)
        pager.adapter = object : androidx.viewpager2.adapter.FragmentStateAdapter(activity) {
            override fun getItemCount() = 3
            override fun createFragment(position: Int) = Fragment()
        }
        activity.root.addView(pager, FrameLayout.LayoutParams(900, 900))
        // Linking to the pager makes the selection follow the pager's current page, 0.
        nav.setupWithViewPager(pager)
        idle()
        assertEquals(0, nav.currentIndexData.data)
        resetClickDebounce()
        // A tab click moves the pager, and both the pager and the tab view end on 1.
        nav.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idle()
        assertEquals(1, pager.currentItem)
        assertEquals(1, nav.currentIndexData.data)
        data += "d"
        // The count is read after the page change, by which point the added fourth entry is
        // included.
        pager.currentItem = 2
        idle()
        assertEquals(4, nav.adapter!!.itemCount)
        // A pager set up right after the adapter gives its page once the adapter is in
        val late = BottomNavigateView(activity)
        activity.root.addView(late, FrameLayout.LayoutParams(900, 100))
        late.setBottomNavigateAdapter(object : BottomNavigateView.BottomNavigateAdapter<String>(listOf("a", "b", "c")) {
            override fun getItemView(parent: ViewGroup, lp: ViewGroup.LayoutParams): View = TextView(parent.context)
            override fun onBindItemView(itemView: View, data: String, position: Int, isSelect: Boolean) {}
        })
        late.setupWithViewPager(pager)
        idle()
        // The pager is still on page 2 from above, so the late view reports 2 once its adapter is
        // in.
        assertEquals(2, late.currentIndexData.data)
    }

    @Test
    fun childUnConsumedViewReportsWhatAChildCouldNotUseOnEnabledEdges() {
        // Bottom and end drags are turned off, so only pulls against the top and start edges are
        // reported.
        val parent = ChildUnConsumedView(startTestActivity(), attrs(R.attr.canDragBottom to "false", R.attr.canDragEnd to "false"))
        val child = View(parent.context)
        parent.addView(child)
        val reports = mutableListOf<Pair<Float, Float>>()
        // The listener's x and y are the distances the child could not use, recorded as pairs.
        parent.addOnChildUnConsumedListener { _, _, x, y, _, _, _ -> reports += x to y }
        val swipes = mutableListOf<Float>()
        parent.addOnSwipeListener { _, y, _ -> swipes += y }
        assertTrue(parent.onStartNestedScroll(child, child, ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH))
        val consumed = IntArray(2)
        // A bare View cannot scroll, so a 30 px downward pull (dy -30) is taken whole by the
        // parent: consumed[1] is -30 and the report gives 30 as its size.
        parent.onNestedPreScroll(child, 0, -30, consumed, ViewCompat.TYPE_TOUCH)
        assertEquals(-30, consumed[1])
        assertEquals(0f to 30f, reports.last())
        // initAll clears the drag state, so the next moves start fresh.
        parent.initAll()
        // dy 30 pushes against the bottom edge and dx 20 against the end, both turned off, so
        // neither adds a report; dx -20 at the start edge does, as 20 on x.
        parent.onNestedPreScroll(child, 0, 30, IntArray(2), ViewCompat.TYPE_TOUCH)
        parent.onNestedPreScroll(child, 20, 0, IntArray(2), ViewCompat.TYPE_TOUCH)
        assertEquals(1, reports.size)
        parent.onNestedPreScroll(child, -20, 0, IntArray(2), ViewCompat.TYPE_TOUCH)
        assertEquals(20f to 0f, reports.last())
        // The swipe listener sees -30 for the first move and a y of 0 for each of the three later
        // ones.
        assertEquals(listOf(-30f, 0f, 0f, 0f), swipes)
        // A start-drag listener returning false refuses new nested scrolls.
        parent.setOnStartCanDragListener { _, _, _, _ -> false }
        assertFalse(parent.onStartNestedScroll(child, child, ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH))
        // With canInterceptFling set, the parent claims the pre-fling.
        parent.canInterceptFling = true
        assertTrue(parent.onNestedPreFling(child, 0f, 100f))
    }

    @Test
    fun scrollDownViewFollowsAPullDownAndReportsItsStop() {
        val view = ScrollDownView(startTestActivity())
        val child = View(view.context)
        view.addView(child)
        hostView(view, 500, 1000)
        var stoppedAt: Float? = null
        view.setOnStopScrollListener { _, _, dy -> stoppedAt = dy }
        // An 80 px pull-down scrolls the view to -80, moving its content down.
        view.onNestedPreScroll(child, 0, -80, IntArray(2), ViewCompat.TYPE_TOUCH)
        assertEquals(-80, view.scrollY)
        // On stop, the pull is reported as a positive 80.
        view.onStopNestedScroll(child, ViewCompat.TYPE_TOUCH)
        assertEquals(80f, stoppedAt)
        var closed: Boolean? = null
        // stop(true) animates the scroll back to 0 and then calls the callback with true.
        view.stop(true) { closed = it }
        idle(500)
        assertEquals(0, view.scrollY)
        assertEquals(true, closed)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun dashboardDrawsFromItsAttrsAndReportsDrags() {
        // Both ring colors are red, so any red pixel shows the ring was painted from the attrs;
        // with animation off, progress values apply at once.
        val view = DashboardView(startTestActivity(), attrs(R.attr.ringStartColor to "#FF0000", R.attr.ringEndColor to "#FF0000",
            R.attr.currentProgress to "50", R.attr.canAnimChangeProgress to "false", R.attr.calibrationCount to "10"))
        assertEquals(50f, view.currentProgress, 0.01f)
        // With a range of 0 to 200 and progress 50, the ratio is 50 / 200 = 0.25.
        view.setProgress(0f, 200f, 50f, false)
        assertEquals(0.25f, view.currentProgressRatio, 0.01f)
        hostView(view, 300, 300)
        val bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Scans every pixel for an exact red.
        assertTrue((0 until 300).any { x -> (0 until 300).any { y -> bitmap.getPixel(x, y) == Color.RED } })
        val ratios = mutableListOf<Pair<Float, Boolean>>()
        view.setOnDragEndPointListener { ratio, up -> ratios += ratio to up; true }
        // The end point sits on the ring at 135 + 270 * ratio degrees.
        val radius = 150 - maxOf(view.ringBackgroundWidth, view.ringWidth) / 2
        // Maps a ratio to a point on the ring: 0.25 gives 135 + 67.5 = 202.5 degrees, and since y
        // grows downward, the angles run clockwise on screen.
        fun onRing(action: Int, ratio: Double) = Math.toRadians(135 + 270 * ratio)
            .let { ev(action, (150 + radius * Math.cos(it)).toFloat(), (150 + radius * Math.sin(it)).toFloat()) }
        // Down at the current end point, then a move to 0.35 and up: the up flags arrive as false,
        // false, true, and the last ratio and the stored progress both end at 0.35.
        view.dispatchTouchEvent(onRing(MotionEvent.ACTION_DOWN, 0.25))
        view.dispatchTouchEvent(onRing(MotionEvent.ACTION_MOVE, 0.35))
        view.dispatchTouchEvent(onRing(MotionEvent.ACTION_UP, 0.35))
        assertEquals(listOf(false, false, true), ratios.map { it.second })
        assertEquals(0.35f, ratios.last().first, 0.01f)
        assertEquals(0.35f, view.currentProgressRatio, 0.01f)
    }

    @Test
    fun jumpPointViewMovesItsBarsOnItsWorkerWithTheLookFromAttrs() {
        // The "3px" width is read as 3f pixels, and the blue bgColor ends up in pointerBgColor.
        val view = object : JumpPointView(startTestActivity(), attrs(R.attr.pointerNum to "2", R.attr.pointerWidth to "3px",
            R.attr.pointerSpeed to "0.5", R.attr.bgColor to "#0000FF")) {
            override fun getHolder() = com.calvitec.mvvm.widget.DrawableHolder
        }
        assertEquals(2, view.pointerNum)
        assertEquals(3f, view.pointerWidth, 0.01f)
        assertEquals(Color.BLUE, view.pointerBgColor)
        view.setPointerColor(Color.RED)
        hostView(view, 10, 10)
        // The animation phase is kept in the private float field i, which is read by reflection.
        val phase = JumpPointView::class.java.getDeclaredField("i").apply { isAccessible = true }
        // With isEnableDrawJob still off, startJob leaves the phase at 0 after 100 ms.
        view.startJob()
        Thread.sleep(100)
        assertEquals(0f, phase.getFloat(view), 0f)
        view.isEnableDrawJob = true
        // Once drawing is enabled, the job advances the phase, and waitUntil polls until it
        // reaches 1.5 before stopJob ends it.
        view.startJob()
        com.calvitec.mvvm.waitUntil { phase.getFloat(view) >= 1.5f }
        view.stopJob()
        assertTrue(phase.getFloat(view) >= 1.5f)
    }

    @Test
    fun nestedScrollableCompatKeepsAGestureAlongThePagerWhileTheChildCanScrollThatWay() {
        val parent = RecordingParent(startTestActivity())
        // With parentViewOrientation set to horizontal, the compat judges drags along the
        // horizontal axis of the outer parent.
        val compat = NestedScrollableCompat(parent.context, attrs(R.attr.parentViewOrientation to "horizontal", R.attr.thresholdRatio to "0.5"))
        val list = scrollableList(parent.context).apply { layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false) }
        compat.addView(list)
        parent.addView(compat)
        hostView(parent, 500, 500)
        // Towards its end the list can scroll, so it keeps the gesture
        compat.onInterceptTouchEvent(ev(MotionEvent.ACTION_DOWN, 400f, 100f))
        compat.onInterceptTouchEvent(ev(MotionEvent.ACTION_MOVE, 100f, 105f))
        // The down event and the leftward move from 400 to 100 both ask the parent not to
        // intercept.
        assertEquals(listOf(true, true), parent.disallow)
        // At its start it cannot go further back, so the pager takes that gesture, and one across
        compat.onInterceptTouchEvent(ev(MotionEvent.ACTION_DOWN, 100f, 100f))
        compat.onInterceptTouchEvent(ev(MotionEvent.ACTION_MOVE, 400f, 105f))
        // A rightward drag at the list's start sends false last, letting the parent intercept.
        assertEquals(false, parent.disallow.last())
        compat.onInterceptTouchEvent(ev(MotionEvent.ACTION_DOWN, 100f, 100f))
        // A mostly vertical drag, across the parent's axis, also ends with false.
        compat.onInterceptTouchEvent(ev(MotionEvent.ACTION_MOVE, 105f, 400f))
        assertEquals(false, parent.disallow.last())
    }

    @Test
    fun viewPager2LayoutLetsTheOuterPagerTakeACrossDrag() {
        val activity = startTestActivity()
        // Builds an adapter of count pages, each created by page and filling the pager.
        fun pages(count: Int, page: () -> View) = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(page().apply { layoutParams = ViewGroup.LayoutParams(-1, -1) }) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            override fun getItemCount() = count
        }
        // A vertical outer pager whose pages each wrap a horizontal inner pager in
        // ViewPager2Layout.
        val outer = ViewPager2(activity).apply { orientation = ViewPager2.ORIENTATION_VERTICAL }
        outer.adapter = pages(2) {
            ViewPager2Layout(activity).apply { addView(ViewPager2(activity).apply { adapter = pages(3) { View(activity) } }) }
        }
        hostView(outer, 500, 1000)
        // A vertical drag from 900 up to 200 in 10 ms steps runs across the inner pager's axis, so
        // the outer pager takes it and settles on page 1.
        listOf(MotionEvent.ACTION_DOWN to 900f, MotionEvent.ACTION_MOVE to 850f, MotionEvent.ACTION_MOVE to 600f,
            MotionEvent.ACTION_MOVE to 300f, MotionEvent.ACTION_UP to 200f).forEachIndexed { i, (action, y) ->
            outer.dispatchTouchEvent(MotionEvent.obtain(0, i * 10L, action, 250f, y, 0))
        }
        idle(1000)
        assertEquals(1, outer.currentItem)
    }

    @Test
    fun nineImageLayoutLaysOutAGridAndOneFreeImage() {
        val view = NineImageLayout(startTestActivity())
        view.horizontalSpace = 10
        view.verticalSpace = 10
        val bound = mutableListOf<Int>()
        view.onBindViewListener = { _, _, _, index -> bound += index }
        // At 320 px wide with 10 px gaps, each cell is (320 - 2 * 10) / 3 = 100 px, so the second
        // child starts at left 110 and the fourth starts a new row at top 110.
        hostView(view, 320, 1000)
        view.setDatas(listOf("a", "b", "c", "d"))
        layoutView(view, 320, 1000)
        assertEquals(4, view.childCount)
        assertEquals(100, view.getChildAt(0).width)
        assertEquals(110, view.getChildAt(1).left)
        assertEquals(110, view.getChildAt(3).top)
        // Setting fewer items removes the surplus children.
        view.setDatas(listOf("a", "b"))
        assertEquals(2, view.childCount)
        // A single item uses the extra size arguments instead of the grid cell and is laid out 100
        // wide and 50 tall; calling it twice checks that repeating the same data still leaves one
        // child.
        view.setDatas(listOf("one"), 200, 100, 100, 100)
        view.setDatas(listOf("one"), 200, 100, 100, 100)
        layoutView(view, 320, 1000)
        assertEquals(1, view.childCount)
        assertEquals(100, view.getChildAt(0).width)
        assertEquals(50, view.getChildAt(0).height)
        var clicked: Int? = null
        view.onViewClickListener = { _, _, index -> clicked = index }
        view.setDatas(listOf("a", "b"))
        resetClickDebounce()
        // Clicking the second child reports index 1, and the children are ImageViews.
        view.getChildAt(1).performClick()
        assertEquals(1, clicked)
        assertTrue(view.getChildAt(0) is ImageView)
    }

    @Test
    fun nestedScrollingParentsBounceRubberBandAndForwardDrags() {
        val swipe = SwipeVerticalLayout(startTestActivity())
        val child = View(swipe.context)
        swipe.addView(child)
        hostView(swipe, 500, 500)
        // The bare child cannot scroll, so the layout accepts a vertical nested scroll.
        assertTrue(swipe.onStartNestedScroll(child, child, ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH))
        // An unconsumed dy of -100 moves the child only 20 px, so the pull is damped.
        swipe.onNestedScroll(child, 0, 0, 0, -100, ViewCompat.TYPE_TOUCH, IntArray(2))
        assertEquals(20f, child.translationY, 0.01f)
        // On stop, the child springs back to a translation of 0.
        swipe.onStopNestedScroll(child, ViewCompat.TYPE_TOUCH)
        idle(1000)
        assertEquals(0f, child.translationY, 0.01f)

        val over = OverScrollLayout(swipe.context)
        val list = scrollableList(over.context, 30, 200)
        over.addView(list)
        hostView(over, 500, 800)
        // Scrolls the list to a position, drags it 60 px per step, then samples over.scrollY over
        // 150 frames of 16 ms, calling computeScroll on each frame.
        fun flick(position: Int, dy: Float): List<Int> {
            list.scrollToPosition(position)
            idle()
            val actions = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)
            actions.forEachIndexed { i, action -> list.dispatchTouchEvent(MotionEvent.obtain(0, i * 10L, action, 250f, 400f + i * dy, 0)) }
            return List(150) { idle(16); over.computeScroll(); over.scrollY }
        }
        // At the last item, a further upward drag overshoots past the bottom (positive scrollY)
        // and settles back at 0; at the first item, a downward drag overshoots negative; mid-list,
        // the list takes the whole drag and over never moves.
        assertTrue(flick(29, -60f).max() > 0)
        assertEquals(0, over.scrollY)
        assertTrue(flick(0, 60f).min() < 0)
        assertEquals(0, over.scrollY)
        assertTrue(flick(15, -60f).all { it == 0 })

        val outer = ChildUnConsumedView(swipe.context)
        // It takes 40 px of each drag itself, and the parent is offered the rest
        val unConsumed = object : UnConsumedView(swipe.context) {
            // Setting consumed[1] to 40 reports 40 px of each drag as used by this view.
            override fun onNeedDispatchNestedPreScroll(dx: Int, dy: Int, consumed: IntArray, offsetInWindow: IntArray) { consumed[1] = 40 }
        }
        // Nested scrolling must be on for the drag to be offered to outer.
        unConsumed.isNestedScrollingEnabled = true
        outer.addView(unConsumed, FrameLayout.LayoutParams(500, 500))
        hostView(outer, 500, 500)
        val swipes = mutableListOf<Float>()
        outer.addOnSwipeListener { _, y, _ -> swipes += y }
        // Moving from y 300 to 200 is 100 px, and after the 40 px taken, 60 reaches the outer's
        // swipe listener.
        unConsumed.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 300f, 0))
        unConsumed.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100f, 200f, 0))
        assertEquals(60f, swipes.last())
        // With acceptChildNestedScroll false, the view refuses nested scrolls started by its own
        // children.
        assertFalse(unConsumed.acceptChildNestedScroll)
        assertFalse(unConsumed.onStartNestedScroll(child, child, ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH))
    }

    @Test
    fun scrollConflictHelperHoldsTheGestureUntilTheViewReachesItsEdge() {
        val parent = RecordingParent(startTestActivity())
        val list = scrollableList(parent.context)
        parent.addView(list)
        hostView(parent, 500, 500)
        // The helper watches the list's gesture and tells parent whether it may intercept.
        val helper = ScrollConflictHelper(list, parent)
        // The down event and an upward drag, which the list can follow, request no interception;
        // the drag back down and the release both let the parent intercept again.
        helper.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 100f, 300f))
        helper.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 100f, 100f))
        helper.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 100f, 400f))
        helper.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 100f, 400f))
        assertEquals(listOf(true, true, false, false), parent.disallow)
    }

    @Test
    fun scrollPagerViewSlidesItsChildInAndOut() {
        // finishInflate is called after the child is added, as inflation would do, and the bind
        // listener then receives that child.
        val view = InflatedScrollPagerView(startTestActivity(), ScrollPagerView.DIRECTION_UP)
        val content = TextView(view.context)
        view.addView(content)
        var bound: View? = null
        var dismissed: View? = null
        view.onBindViewListener = { bound = it }
        view.onDismissListener = { dismissed = it }
        view.finishInflate()
        hostView(view, 500, 500)
        idle(1000)
        layoutView(view, 500, 500)
        assertSame(content, bound)
        // Showing puts the pager on page 1, while dismiss returns it to 0 and calls the dismiss
        // listener with the content.
        assertEquals(1, view.viewPager.currentItem)
        view.dismiss()
        idle(1000)
        assertEquals(0, view.viewPager.currentItem)
        assertSame(content, dismissed)
        view.show()
        idle(1000)
        assertEquals(1, view.viewPager.currentItem)
        // A dismiss soon after show stays dismissed
        view.dismiss()
        idle(1000)
        view.show()
        // Only 100 ms after show, before it settles, the dismiss still wins.
        idle(100)
        view.dismiss()
        idle(1000)
        assertEquals(0, view.viewPager.currentItem)
    }

    @Test
    fun scrollPager2ViewSnapsToAPageOnRelease() {
        val view = ScrollPager2View(startTestActivity())
        hostView(view, 500, 500)
        // Scrolled 300 px of a 500 px page, a release snaps forward to 500; from 100 px it snaps
        // back to 0, with computeScroll called at each 10 ms step.
        view.scrollTo(300, 0)
        view.onTouchEvent(ev(MotionEvent.ACTION_UP, 0f, 0f))
        repeat(100) { idle(10); view.computeScroll() }
        assertEquals(500, view.scrollX)
        view.scrollTo(100, 0)
        view.onTouchEvent(ev(MotionEvent.ACTION_UP, 0f, 0f))
        repeat(100) { idle(10); view.computeScroll() }
        assertEquals(0, view.scrollX)
    }

    @Test
    fun simpleSwitchViewSwitchesItsViewsAndRefreshes() {
        // With canSwipeRefresh true, the view stays enabled and refresh can start and stop.
        val view = InflatedSwitchView(startTestActivity(), attrs(R.attr.canSwipeRefresh to "true"))
        val content = TextView(view.context)
        view.addView(content)
        view.finishInflate()
        assertSame(content, view.contentView)
        assertTrue(view.isEnabled)
        // Showing the other view hides the content as INVISIBLE rather than GONE, and
        // showContentView makes it VISIBLE again.
        view.showLoadingView(null)
        assertEquals(View.VISIBLE, view.loadingView!!.visibility)
        view.showOtherView(null)
        assertEquals(View.INVISIBLE, content.visibility)
        view.showContentView(null)
        assertEquals(View.VISIBLE, content.visibility)
        view.startRefresh()
        assertTrue(view.isRefreshing)
        view.stopRefresh()
        assertFalse(view.isRefreshing)
        val other = TextView(view.context)
        // replaceContentView detaches the old content, so its parent becomes null.
        view.replaceContentView(other)
        assertSame(other, view.contentView)
        assertNull(content.parent)
    }

    @Test
    fun smartLayoutKeepsItsAspectRatio() {
        // A 16:9 ratio with ratioStyle -1 derives the height from the width: 1600 * 9 / 16 = 900,
        // and the match_parent child gets the same height.
        val byWidth = SmartWidthOrHeightLayout(startTestActivity(), attrs(R.attr.aspectRatio to "16:9", R.attr.ratioStyle to "-1"))
        val child = View(byWidth.context)
        byWidth.addView(child, FrameLayout.LayoutParams(-1, -1))
        byWidth.measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST))
        assertEquals(900, byWidth.measuredHeight)
        assertEquals(900, child.measuredHeight)
        // A ratio of 0.5 with ratioStyle 1 derives the width from the height: 400 * 0.5 = 200.
        val byHeight = SmartWidthOrHeightLayout(byWidth.context, attrs(R.attr.aspectRatio to "0.5", R.attr.ratioStyle to "1"))
        layoutView(byHeight, 100, 400)
        assertEquals(200, byHeight.measuredWidth)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun indicatorFollowsThePagerPages() {
        val activity = startTestActivity()
        val pager = ViewPager2(activity)
        pager.adapter = object : androidx.viewpager2.adapter.FragmentStateAdapter(activity) {
            override fun getItemCount() = 4
            override fun createFragment(position: Int) = Fragment()
        }
        activity.root.addView(pager, FrameLayout.LayoutParams(400, 400))
        val indicator = ViewPager2IndicatorView(activity)
        indicator.indicatorColor = Color.BLUE
        indicator.indicatorSize = 20f
        // The indicator is laid out at 400x20 before setUpWith, and the pager then jumps without
        // animation to the last of four pages.
        layoutView(indicator, 400, 20)
        indicator.setUpWith(pager)
        layoutView(pager, 400, 400)
        pager.setCurrentItem(3, false)
        layoutView(pager, 400, 400)
        idle()
        // After drawing, blue appears at the right end (x 390) and not at the left (x 5), matching
        // page 3 of 4.
        val bitmap = Bitmap.createBitmap(400, 20, Bitmap.Config.ARGB_8888)
        indicator.draw(Canvas(bitmap))
        assertEquals(Color.BLUE, bitmap.getPixel(390, 10))
        assertNotEquals(Color.BLUE, bitmap.getPixel(5, 10))
    }

    @Test
    fun indexRecyclerViewJumpsToTheTouchedGroupAndHighlightsTheTopOne() {
        val list = IndexRecyclerView(startTestActivity())
        list.layoutManager = LinearLayoutManager(list.context)
        val adapter = GroupAdapter()
        // Three groups of five rows give 15 items: group C starts at adapter position 10, and
        // position 7 falls in group B, index 1.
        adapter.setNewData(listOf(Group("A", 5), Group("B", 5), Group("C", 5)))
        list.adapter = adapter
        hostView(list, 500, 300)
        assertEquals(15, adapter.itemCount)
        assertEquals(10, adapter.getAdapterPositionByIndexBarPosition(2))
        assertEquals(1, adapter.getIndexBarPositionByAdapterPosition(7))
        val density = list.resources.displayMetrics.density
        // The touch point is 10 dp from the right edge and 2.5 letter heights of 18 dp below the
        // top of a bar centred in the 300 px height, which is the middle of the third letter, C.
        val barX = 500 - 10 * density
        val barTop = (300 - 3 * 18 * density) / 2
        list.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, barX, barTop + 18 * density * 2.5f))
        list.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, barX, barTop + 18 * density * 2.5f))
        // A relayout applies the jump, so the first visible row becomes 10 and C is selected.
        layoutView(list, 500, 300)
        assertEquals(10, (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
        assertEquals(2, list.selectedIndexBarPosition)
        assertTrue(list.isIndexBarShowing())
        // After 3 s idle the bar is hidden, and the final draw runs with the bar hidden.
        idle(3000)
        assertFalse(list.isIndexBarShowing())
        list.draw(Canvas(Bitmap.createBitmap(500, 300, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun doubleClickListenerFiresOnADoubleTapOnly() {
        val view = hostView(View(startTestActivity()), 100, 100)
        var taps = 0
        view.setOnDoubleClickListener { taps++ }
        // A single 50 ms tap counts nothing; a second tap, whose down comes 100 ms after the
        // first, makes a double tap and fires once.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
        assertEquals(0, taps)
        view.dispatchTouchEvent(MotionEvent.obtain(100, 100, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(100, 150, MotionEvent.ACTION_UP, 10f, 10f, 0))
        assertEquals(1, taps)
    }
}
