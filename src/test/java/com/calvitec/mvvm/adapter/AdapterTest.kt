/*
 * Tests the RecyclerView adapter layer. It covers MvvmRcvAdapter's data-class-to-view-type
 * registry and holder factories, debounced click wiring, and diffing and editing. It also covers
 * the list and paging variants, holder window and recycle callbacks, tick tasks, the reflection
 * helpers and the linear divider. Most tests host a RecyclerView at 1000x1000 px in a fresh
 * TestActivity through list(), then read holders back by adapter position. After a data change,
 * layoutView is called again so pending updates get bound. Some tests change the global debounce
 * interval MvvmConf.doubleClickSpace, and reset puts it back.
 */
package com.calvitec.mvvm.adapter

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.paging.PagingConfig
import androidx.paging.PagingSource
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calvitec.mvvm.MvvmConf
import com.calvitec.mvvm.TestActivity
import com.calvitec.mvvm.example.ItemNameBinding
import com.calvitec.mvvm.example.NameHolder
import com.calvitec.mvvm.hostView
import com.calvitec.mvvm.idle
import com.calvitec.mvvm.waitUntil
import com.calvitec.mvvm.layoutView
import com.calvitec.mvvm.resetClickDebounce
import com.calvitec.mvvm.startTestActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * Records payloads and window events in lists instead of drawing them, so tests can inspect what
 * the adapter delivered.
 */
class IntHolder(binding: ItemNameBinding) : MvvmHolder<Int, ItemNameBinding>(binding) {
    val payloads = mutableListOf<Any?>()
    val events = mutableListOf<String>()
    override fun bindData(data: Int?) {
        // The row shows the value after '#', so 5 becomes "#5".
        mBinding.root.text = "#$data"
    }

    override fun bindData(data: Int, payloads: List<Any?>?) {
        // A null or empty payload list means a full rebind. Any payload is only recorded, so the
        // text keeps its old value.
        if (payloads.isNullOrEmpty()) bindData(data) else this.payloads.addAll(payloads)
    }

    override fun onViewAttachedToWindow() { events += "attach" }
    override fun onViewDetachedFromWindow() { events += "detach" }
    override fun onViewRecycled() { events += "recycled" }
}

/**
 * Counts onTick calls so a test can check when ticking runs and when it stops.
 */
class TickHolder(binding: ItemNameBinding) : MvvmTickTaskHolder<String, ItemNameBinding>(binding) {
    var ticks = 0
    override fun bindData(data: String?) {}
    override suspend fun onTick(scope: CoroutineScope) {
        ticks++
    }
}

@RunWith(RobolectricTestRunner::class)
class AdapterTest {

    @After
    fun reset() {
        // Tests set the interval to 0 to let back-to-back clicks through. 300 is put back so the
        // next test starts with the debounced value.
        MvvmConf.doubleClickSpace = 300
    }

    private fun list(adapter: RecyclerView.Adapter<*>, orientation: Int = RecyclerView.VERTICAL) =
        hostView(RecyclerView(startTestActivity()).apply {
            layoutManager = LinearLayoutManager(context, orientation, false)
            // With no item animator, an update rebinds the existing holder on the next layout
            // instead of running a change animation.
            itemAnimator = null
            this.adapter = adapter
        }, 1000, 1000)

    @Test
    fun registryGivesEachDataClassItsViewTypeAndASingleHolderAnswersAll() {
        val adapter = MvvmRcvAdapter<Any>()
        adapter.register(NameHolder::class.java)
        adapter.register(IntHolder::class.java)
        adapter.submitList(mutableListOf("a", 1), false)
        // View types follow registration order, starting at 1: "a" maps to NameHolder's type 1 and
        // 1 maps to IntHolder's type 2.
        assertEquals(1, adapter.getItemViewType(0))
        assertEquals(2, adapter.getItemViewType(1))
        adapter.addItem(2L)
        // No holder is registered for Long, so asking for its view type throws
        // IllegalArgumentException.
        assertTrue(runCatching { adapter.getItemViewType(2) }.exceptionOrNull() is IllegalArgumentException)
        adapter.unRegister(IntHolder::class.java)
        // Once only NameHolder is left, the Int item at position 1 also gets type 1, because the
        // single remaining holder answers every item.
        assertEquals(1, adapter.getItemViewType(1))
        val factory = MvvmRcvAdapter<Any>()
        factory.register(String::class.java) { inflater, _ -> NameHolder(ItemNameBinding.inflate(inflater, null, false)) }
        // The list holds boxed Integers, so the key must be the object type java.lang.Integer, not
        // the primitive int.
        factory.register(Int::class.javaObjectType) { inflater, _ -> IntHolder(ItemNameBinding.inflate(inflater, null, false)) }
        factory.submitList(mutableListOf("x", 5), false)
        val rcv = list(factory)
        assertEquals("#5", (rcv.findViewHolderForAdapterPosition(1) as IntHolder).mBinding.root.text)
    }

    @Test
    fun itemClicksAreDebouncedAndLongClicksReachTheListener() {
        val adapter = mvvmRcvAdapter<String, NameHolder>(NameHolder::class.java)
        val clicked = mutableListOf<String?>()
        val longs = mutableListOf<Int>()
        // This first listener is replaced before any click, so "old" must never be recorded.
        adapter.setOnHolderClickListener { holder, _ -> clicked += "old" }
        adapter.refreshList(listOf("a", "b"))
        val rcv = list(adapter)
        // Set or replaced after the rows exist: every row calls the current listener.
        adapter.setOnHolderClickListener { holder, _ -> clicked += holder.bindingData }
        adapter.setOnHolderLongClickListener { holder, _ -> longs += holder.bindingPosition }
        resetClickDebounce()
        // This first click passes the debounce and records "b".
        rcv.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // This click comes within the 300 ms window of the previous one, so it is dropped.
        rcv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        MvvmConf.doubleClickSpace = 0
        // With the interval at 0 the click passes, so the clicks end as ["b", "a"].
        rcv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The long click is not debounced and reports the holder's bound position, 1.
        rcv.findViewHolderForAdapterPosition(1)!!.itemView.performLongClick()
        assertEquals(listOf<String?>("b", "a"), clicked)
        assertEquals(listOf(1), longs)
    }

    @Test
    fun aNullItemIsBoundAsNull() {
        val adapter = MvvmRcvAdapter<Any?>()
        adapter.register(NameHolder::class.java)
        adapter.submitList(mutableListOf("a", "b"), false)
        val rcv = list(adapter)
        adapter.updateItem(1, null)
        // A fresh layout is needed to bind the null placed at position 1.
        layoutView(rcv, 1000, 1000)
        val holder = rcv.findViewHolderForAdapterPosition(1) as NameHolder
        // NameHolder shows an empty text for null, and dataWhenBind records the null.
        assertEquals("", holder.mBinding.root.text.toString())
        assertNull(holder.dataWhenBind)
    }

    @Test
    fun aClickIdWiresOnlyThatChildView() {
        val adapter = MvvmRcvAdapter<String>()
        val childId = View.generateViewId()
        adapter.register(String::class.java) { inflater, _ ->
            object : MvvmHolder<String, ItemNameBinding>(FrameLayout(inflater.context).apply {
                addView(TextView(context).apply { id = childId })
            }) {
                override fun bindData(data: String?) {}
            }
        }
        val clicked = mutableListOf<View>()
        // Only the view with childId gets this listener.
        adapter.setOnHolderClickListener(childId) { _, view -> clicked += view }
        adapter.refreshList(listOf("a"))
        val item = list(adapter).findViewHolderForAdapterPosition(0)!!.itemView as FrameLayout
        MvvmConf.doubleClickSpace = 0
        // A click on the row itself is ignored, while the child's click is recorded along with the
        // child view. The interval was set to 0 above so both clicks get past the debounce.
        item.performClick()
        item.getChildAt(0).performClick()
        assertEquals(listOf(item.getChildAt(0)), clicked)
    }

    @Test
    fun scrollEndListenerGetsTheLastBoundPosition() {
        val adapter = mvvmRcvAdapter<String, NameHolder>(NameHolder::class.java)
        val ends = mutableListOf<Int>()
        adapter.setOnScrollEndListener { ends += it }
        adapter.refreshList(listOf("a", "b", "c"))
        list(adapter)
        // Laying out binds all three rows, and the listener fires once, with the last position, 2.
        assertEquals(listOf(2), ends)
    }

    @Test
    fun holderKnowsItsBindingAndGetsPayloadsAndWindowEvents() {
        val adapter = mvvmRcvAdapter<Int, IntHolder>(IntHolder::class.java)
        adapter.refreshList(listOf(1, 2))
        val rcv = list(adapter)
        val holder = rcv.findViewHolderForAdapterPosition(1) as IntHolder
        assertEquals(1, holder.bindingPosition)
        assertEquals(2, holder.bindingData)
        assertEquals(2, holder.dataWhenBind)
        // The first window event must be the attach that followed binding.
        assertEquals("attach", holder.events.first())
        // A payload makes the rebind go through the payload overload, which records "payload"
        // instead of redrawing.
        adapter.updateItem(1, 9, "payload")
        layoutView(rcv, 1000, 1000)
        assertEquals(listOf<Any?>("payload"), holder.payloads)
        // Emptying the list detaches and then recycles the holder.
        adapter.refreshList(emptyList())
        layoutView(rcv, 1000, 1000)
        assertTrue(holder.events.containsAll(listOf("detach", "recycled")))
    }

    @Test
    fun rcvAdapterDiffsAndEditsItsItems() {
        // Both the same-item and same-contents checks use plain equality on the strings.
        val adapter = mvvmRcvAdapter<String, NameHolder>(NameHolder::class.java, { a, b -> a == b }, { a, b -> a == b })
        val changes = mutableListOf<String>()
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { changes += "+$positionStart,$itemCount" }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { changes += "-$positionStart,$itemCount" }
        })
        adapter.refreshList(listOf("a", "b"))
        adapter.refreshList(listOf("a", "b", "c"), isReplaceDatas = true)
        // The first refresh inserts 2 rows at 0. With isReplaceDatas the second refresh diffs
        // [a,b] against [a,b,c], which gives one insert at 2.
        assertEquals(listOf("+0,2", "+2,1"), changes)
        adapter.removeItem(0)
        adapter.removeItem("c")
        adapter.addItems(listOf("x", "y"), 0)
        adapter.addItem("z")
        adapter.removeItem(0, 2)
        // Trace: [a,b,c], remove at 0 gives [b,c], remove "c" gives [b], insert x,y at 0 gives
        // [x,y,b], append z gives [x,y,b,z], then remove 2 items from 0 gives [b,z].
        assertEquals(listOf("b", "z"), adapter.currentList)
        adapter.removeItems(mutableListOf("b"))
        assertEquals(listOf("z"), adapter.currentList)
        // An index past the end gives null, not an exception.
        assertNull(adapter.getItem(5))
        // NO_POSITION is -1, and it also gives null.
        assertNull(adapter.getItemData(RecyclerView.NO_POSITION))
    }

    @Test
    fun listAdapterDiffsAsyncAndUnboundPositionsGiveNull() {
        val adapter = mvvmListAdapter<String, NameHolder>(NameHolder::class.java)
        var committed = false
        adapter.refreshList(listOf("a", "b")) { committed = true }
        // The diff runs off the main thread and its commit callback is posted back. waitUntil
        // keeps pumping the main looper until the callback has run.
        waitUntil { committed }
        assertEquals(listOf("a", "b"), adapter.currentList)
        assertNull(adapter.getItemData(RecyclerView.NO_POSITION))
        assertEquals("b", adapter.getItemData(1))
    }

    @Test
    fun pagingAdapterShowsOneHolderPerLoadedItem() {
        val controller = Robolectric.buildActivity(TestActivity::class.java).setup()
        val activity = controller.get()
        // The worker runs on Main, so paging diffs move forward only as the test pumps the main
        // looper.
        val adapter = mvvmPagingAdapter<String, NameHolder>(NameHolder::class.java, workerDispatcher = Dispatchers.Main)
        val data = createPagingLoadData<Int, String>(PagingConfig(pageSize = 10)) {
            // Null prev and next keys make this the only page: three items in all.
            PagingSource.LoadResult.Page(listOf("p1", "p2", "p3"), null, null)
        }
        activity.bindPagingAdapter(adapter, data)
        val rcv = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); this.adapter = adapter }
        activity.root.addView(rcv, FrameLayout.LayoutParams(1000, 1000))
        // Items arrive through the bound flow asynchronously, so the test waits for the count
        // before laying out.
        waitUntil { adapter.itemCount == 3 }
        layoutView(rcv, 1000, 1000)
        assertEquals(3, rcv.childCount)
        assertEquals("p2", (rcv.findViewHolderForAdapterPosition(1) as NameHolder).mBinding.root.text)
        assertNull(adapter.getItemData(RecyclerView.NO_POSITION))
    }

    @Test
    fun tickHolderTicksWhileAttachedAndStopsWhenCancelled() {
        val adapter = mvvmRcvAdapter<String, TickHolder>(TickHolder::class.java)
        adapter.refreshList(listOf("a"))
        val rcv = list(adapter)
        val holder = rcv.findViewHolderForAdapterPosition(0) as TickHolder
        holder.startTickTask(100)
        // With a 100 ms period, 350 ms of looper time should run about three ticks. The 3..5 range
        // allows for an immediate first tick and for ticks on the boundaries.
        idle(350)
        assertTrue(holder.ticks in 3..5)
        holder.cancelTickTask()
        val ticks = holder.ticks
        // A further 500 ms after cancelling must add no ticks.
        idle(500)
        assertEquals(ticks, holder.ticks)
    }

    @Test
    fun adapterUtilsCreateByReflectionAndIgnoreErrors() {
        val inflater = android.view.LayoutInflater.from(startTestActivity())
        // The holder is created by reflection from just an inflater, and it has a TextView root.
        val holder = NameHolder::class.java.createHolderInstance(inflater)
        assertTrue(holder.mBinding.root is TextView)
        assertTrue(ItemNameBinding::class.java.createViewBindingInstance(inflater) is ItemNameBinding)
        // ignoreError returns null instead of throwing, and isToast shows the exception's message.
        assertNull(ignoreError(isToast = true) { error("broken") })
        // The toast is shown on the main looper, so the looper is drained before the toast is
        // read.
        idle()
        assertEquals("broken", ShadowToast.getTextOfLatestToast())
        val first = mvvmRcvAdapter<String, NameHolder>(NameHolder::class.java).apply { refreshList(listOf("a")) }
        val second = mvvmRcvAdapter<String, NameHolder>(NameHolder::class.java).apply { refreshList(listOf("b", "c")) }
        // The concat adapter's count is the sum of its parts: 1 + 2 = 3.
        assertEquals(3, mvvmConcatAdapter(first, second).itemCount)
    }

    @Test
    fun bindHolderBuildsAHolderWithoutAHolderClassAndListsFindTypedHolders() {
        val adapter = MvvmRcvAdapter<String>()
        // No holder class is given; the lambda alone binds each String, so "a" is shown as "<a>".
        adapter.bindHolder<String, String, ItemNameBinding> { holder, data -> holder.mBinding.root.text = "<$data>" }
        adapter.refreshList(listOf("a"))
        val rcv = list(adapter)
        val holder = rcv.findViewHolderForAdapterPosition<MvvmHolder<String, ItemNameBinding>>(0)!!
        assertEquals("<a>", holder.mBinding.root.text)
        // The typed lookup gives null for a holder of another type instead of throwing on the
        // cast.
        assertNull(rcv.findViewHolderForAdapterPosition<IntHolder>(0))
    }

    @Test
    fun dividerIsSizedAlongTheListsOrientationAndSkipsTheLastItem() {
        val adapter = mvvmRcvAdapter<String, NameHolder>(NameHolder::class.java)
        adapter.refreshList(listOf("a", "b"))
        val horizontal = list(adapter, RecyclerView.HORIZONTAL)
        // The list is horizontal, so the 8 px divider adds to item width. The 4 and 6 px margins
        // are passed for the divider's start and end.
        horizontal.addDividingWithLinearLayoutManager(8, Color.RED, 2f, startMargin = 4, endMargin = 6)
        layoutView(horizontal, 1000, 1000)
        val first = Rect().also { horizontal.getDecoratedBoundsWithMargins(horizontal.getChildAt(0), it) }
        // The first item's decorated width is the child width plus 8.
        assertEquals(horizontal.getChildAt(0).width + 8, first.width())
        val last = Rect().also { horizontal.getDecoratedBoundsWithMargins(horizontal.getChildAt(1), it) }
        // By default the last item gets no divider, so its bounds equal the child's width.
        assertEquals(horizontal.getChildAt(1).width, last.width())
        val vertical = list(mvvmRcvAdapter<String, NameHolder>(NameHolder::class.java).apply { refreshList(listOf("a", "b")) })
        vertical.addDividingWithLinearLayoutManager(5, Color.RED, drawLastDivider = true)
        layoutView(vertical, 1000, 1000)
        val lastVertical = Rect().also { vertical.getDecoratedBoundsWithMargins(vertical.getChildAt(1), it) }
        // With drawLastDivider the last vertical item also gains the 5 px divider in height.
        assertEquals(vertical.getChildAt(1).height + 5, lastVertical.height())
        // Drawing onto a bitmap runs the divider's draw path; the test only needs it to finish
        // without throwing.
        vertical.draw(Canvas(android.graphics.Bitmap.createBitmap(1000, 1000, android.graphics.Bitmap.Config.ARGB_8888)))
    }
}
