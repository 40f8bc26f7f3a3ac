/*
 * Robolectric tests for the project's Base widgets. Each test builds a widget in code, mostly from
 * an AttributeSet made by attrs(), then hosts it or lays it out through the shared test helpers.
 * It then checks what the widget ends up with: its drawables, child positions, drawn pixels,
 * worker thread or WebView lifecycle calls. ExposedRecyclerView, DrawableHolder and
 * CountingSurfaceView are test doubles. DrawableHolder is an object, so its bitmap and lock
 * counters are shared by every use in the same process.
 */
package com.calvitec.mvvm.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.calvitec.mvvm.R
import com.calvitec.mvvm.TestActivity
import com.calvitec.mvvm.hostView
import com.calvitec.mvvm.idle
import com.calvitec.mvvm.waitUntil
import com.calvitec.mvvm.layoutView
import com.calvitec.mvvm.startTestActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.shape.CornerFamily
import kotlinx.coroutines.CoroutineScope
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream

/**
 * The layout inflater normally calls the protected onFinishInflate, so this subclass lets a test
 * that builds the view in code call it itself.
 */
class ExposedRecyclerView(context: Context, attrs: AttributeSet?) : BaseRecyclerView(context, attrs) {
    fun finishInflate() = onFinishInflate()
}

/** A holder with a usable surface, which Robolectric's own surface holder does not give. */
object DrawableHolder : android.view.SurfaceHolder {
    /**
     * Every canvas handed out draws into this one 10×10 bitmap, the same size that getSurfaceFrame
     * reports.
     */
    val bitmap: Bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
    private val texture by lazy { android.graphics.SurfaceTexture(false) }
    /**
     * isValid is forced to true so that code checking the surface before it locks a canvas goes on
     * to draw; the surface test asserts this before it starts.
     */
    private val validSurface by lazy { object : android.view.Surface(texture) { override fun isValid() = true } }
    override fun addCallback(callback: android.view.SurfaceHolder.Callback?) {}
    override fun removeCallback(callback: android.view.SurfaceHolder.Callback?) {}
    override fun isCreating() = false
    @Deprecated("deprecated") override fun setType(type: Int) {}
    override fun setFixedSize(width: Int, height: Int) {}
    override fun setSizeFromLayout() {}
    override fun setFormat(format: Int) {}
    override fun setKeepScreenOn(screenOn: Boolean) {}
    /**
     * The surface test compares these two counts at the end: equal counts mean every locked canvas
     * was posted back, even when a draw was cancelled.
     */
    val locks = java.util.concurrent.atomic.AtomicInteger()
    val unlocks = java.util.concurrent.atomic.AtomicInteger()
    override fun lockCanvas() = Canvas(bitmap).also { locks.incrementAndGet() }
    override fun lockCanvas(dirty: android.graphics.Rect?) = Canvas(bitmap).also { locks.incrementAndGet() }
    override fun unlockCanvasAndPost(canvas: Canvas?) { unlocks.incrementAndGet() }
    override fun getSurfaceFrame() = android.graphics.Rect(0, 0, 10, 10)
    override fun getSurface(): android.view.Surface = validSurface
}

class CountingSurfaceView(context: Context) : BaseSurfaceView(context) {
    val draws = java.util.concurrent.atomic.AtomicInteger()
    @Volatile var thread: Thread? = null
    /**
     * Records the calling thread so the test can later join it, and counts each call; the 5 ms
     * delay is a suspension point, so stopping the job can land in the middle of a draw.
     */
    override suspend fun CoroutineScope.drawOnThread(canvas: Canvas) {
        thread = Thread.currentThread()
        draws.incrementAndGet()
        kotlinx.coroutines.delay(5)
    }
    override fun isDrawOnThreadLoop() = true
    /**
     * Replaces the view's own holder with DrawableHolder so that locking gives a canvas onto a
     * real bitmap.
     */
    override fun getHolder(): android.view.SurfaceHolder = DrawableHolder
}

@RunWith(RobolectricTestRunner::class)
class WidgetTest {

    /**
     * Builds an AttributeSet from attribute ids and their string values, in the same form an XML
     * layout gives, e.g. R.attr.strokeWidth to "2px".
     */
    private fun attrs(vararg pairs: Pair<Int, String>): AttributeSet =
        Robolectric.buildAttributeSet().apply { pairs.forEach { addAttribute(it.first, it.second) } }.build()

    private fun context(): Context = startTestActivity()

    @Test
    fun backgroundAttrsGiveStateColorsShapeStrokeAndRipple() {
        val view = BaseTextView(context(), attrs(
            R.attr.backgroundNormal to "#FF0000", R.attr.backgroundPressed to "#00FF00",
            R.attr.backgroundUnEnable to "#0000FF", R.attr.backgroundShape to "oval",
            R.attr.strokeColor to "#000000", R.attr.strokeWidth to "2px"
        ))
        // The three background colours are expected to become states of one StateListDrawable
        // whose current entry follows the view state, so each assertion below sets isEnabled or
        // isPressed first.
        val states = view.background as StateListDrawable
        view.isEnabled = false
        assertEquals(Color.BLUE, ((states.current as GradientDrawable).color!!.defaultColor))
        view.isEnabled = true
        view.isPressed = true
        assertEquals(Color.GREEN, ((states.current as GradientDrawable).color!!.defaultColor))
        view.isPressed = false
        assertEquals(Color.RED, ((states.current as GradientDrawable).color!!.defaultColor))
        assertEquals(GradientDrawable.OVAL, (states.current as GradientDrawable).shape)
        // With rippleColor set, the background becomes a two-layer RippleDrawable; cornerRadii
        // holds x,y pairs starting at the top-left corner, so index 0 is the 8px top-left x
        // radius.
        val ripple = BaseFrameLayout(context(), attrs(R.attr.rippleColor to "#33000000", R.attr.backgroundNormal to "#FFFFFF",
            R.attr.cornerSizeTopLeft to "8px")).background as RippleDrawable
        assertEquals(2, ripple.numberOfLayers)
        assertEquals(8f, ((ripple.getDrawable(1) as GradientDrawable).cornerRadii!![0]), 0.01f)
        val unbounded = BaseView::class.java.let { _ ->
            object : BaseView(context(), attrs(R.attr.rippleColor to "#33000000", R.attr.unboundedRipple to "true")) {}
        }.background as RippleDrawable
        // An unbounded ripple is expected to carry no layers at all.
        assertEquals(0, unbounded.numberOfLayers)
        val own = BaseView::class.java.let { _ ->
            object : BaseView(context(), attrs(android.R.attr.background to "#00FF00", R.attr.rippleColor to "#33000000")) {}
        }.background as RippleDrawable
        // An android:background given alongside rippleColor is expected to stay as layer 0, under
        // the ripple.
        assertEquals(Color.GREEN, (own.getDrawable(0) as android.graphics.drawable.ColorDrawable).color)
        val plain = BaseLinearLayout(context(), attrs())
        // With none of the background attributes, no background is set.
        assertNull(plain.background)
    }

    @Test
    fun everyBaseViewTakesTheBackgroundAttrsFromXmlAndCanBeBuiltInCode() {
        val ctx = context()
        val a = attrs(R.attr.backgroundNormal to "#FF0000")
        val fromXml = listOf<View>(
            BaseConstraintLayout(ctx, a), BaseFrameLayout(ctx, a), BaseLinearLayout(ctx, a),
            BaseNestedScrollView(ctx, a), BaseTextInputLayout(ctx, a), BaseToolBar(ctx, a),
            object : BaseView(ctx, a) {}, object : BaseViewGroup(ctx, a) {
                override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}
            },
            BaseImageView(ctx, a), BaseShapeableImageView(ctx, a), BaseRecyclerView(ctx, a), BaseTextView(ctx, a)
        )
        // The class name is the assertion message, so a failure names the widget that skipped the
        // attributes.
        fromXml.forEach { assertTrue(it.javaClass.name, it.background is StateListDrawable) }
        // These are only laid out at 100×100, which checks that the no-attrs constructors and
        // measure/layout finish without throwing; BaseCardView and BaseProgressBar are not part of
        // the background check above.
        listOf<View>(BaseCardView(ctx), BaseConstraintLayout(ctx), BaseFrameLayout(ctx), BaseLinearLayout(ctx),
            BaseNestedScrollView(ctx), BaseTextInputLayout(ctx), BaseToolBar(ctx), BaseProgressBar(ctx),
            BaseCardView(ctx, a)).forEach { layoutView(it, 100, 100) }
    }

    @Test
    fun recyclerViewHasFixedSizeAndAVerticalLayoutManagerWhenInflated() {
        val rcv = ExposedRecyclerView(context(), attrs(R.attr.hasFixedSize to "true"))
        // hasFixedSize is checked before finishInflate, so it must be applied in the constructor,
        // while the layout manager is only expected after finishInflate.
        assertTrue(rcv.hasFixedSize())
        rcv.finishInflate()
        assertEquals(LinearLayoutManager.VERTICAL, (rcv.layoutManager as LinearLayoutManager).orientation)
    }

    @Test
    fun flowLayoutWrapsItsChildren() {
        val flow = BaseFlowLayout(context())
        val views = (0 until 3).map { TextView(flow.context).apply { layoutParams = android.view.ViewGroup.LayoutParams(400, 100) } }
        flow.setViews(views)
        flow.setHorizontalGap(10)
        flow.setVerticalGap(20)
        hostView(flow, 1000, 1000)
        // Three text views plus one more child: the helper returned by getFlow(), whose
        // referencedIds list the three views in order.
        assertEquals(4, flow.childCount)
        assertEquals(views.map { it.id }, flow.getFlow().referencedIds.toList())
        assertEquals(0, views[0].top)
        // Each child is 400 wide with a gap of 10, so the second starts at 400 + 10 = 410. The
        // third would end at 410 + 400 + 10 + 400 = 1220 > 1000, so it wraps to 100 + 20 = 120.
        assertEquals(410, views[1].left)
        assertEquals(120, views[2].top)
    }

    @Test
    fun shapeableImageAttrsGiveACircleOrRoundCorners() {
        val circle = BaseShapeableImageView(context(), attrs(R.attr.isCircle to "true"))
        // For a circle, the corner size on a 100×100 rect is half the side, 50.
        assertEquals(50f, circle.shapeAppearanceModel.topLeftCornerSize.getCornerSize(android.graphics.RectF(0f, 0f, 100f, 100f)), 0.01f)
        val round = BaseShapeableImageView(context(), attrs(R.attr.roundRadius to "12px"))
        assertEquals(12f, round.shapeAppearanceModel.topLeftCornerSize.getCornerSize(android.graphics.RectF(0f, 0f, 100f, 100f)), 0.01f)
        // setRoundRadius is checked on the top-right corner, so the new radius must reach corners
        // other than the one asserted above.
        round.setRoundRadius(5f)
        assertEquals(5f, round.shapeAppearanceModel.topRightCornerSize.getCornerSize(android.graphics.RectF(0f, 0f, 100f, 100f)), 0.01f)
    }

    @Test
    fun imageUrlLoadsThroughGlideReportingProgressAndABlankUrlClears() {
        // An 8×8 red PNG, served as the body of the one queued response.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody(Buffer().write(png)))
            val image = hostView(BaseImageView(context()), 100, 100)
            val progress = mutableListOf<Float>()
            image.setImageUrl(server.url("/a.png").toString()) { progress += it }
            // The load runs off the main thread, so the test polls until progress reports 1 and a
            // drawable is set.
            waitUntil { progress.lastOrNull() == 1f && image.drawable != null }
            assertEquals(1f, progress.last(), 0.001f)
            assertTrue(image.drawable != null)
            image.setImageUrl("")
            // Lets the clearing work posted by the blank URL run before the drawable is checked.
            idle()
            assertNull(image.drawable)
        }
    }

    @Test
    fun textViewSurvivesAMissingFontAndMarqueeKeepsFocus() {
        val text = BaseTextView(context(), attrs(R.attr.fontAssetsPath to "fonts/missing.ttf", R.attr.canMarqueeText to "true"))
        // A font path that does not exist must not throw, and canMarqueeText is expected to give
        // the view focus, which a plain BaseTextView does not have.
        assertTrue(text.isFocused)
        assertFalse(BaseTextView(context()).isFocused)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun ringViewDrawsTheProgressArc() {
        val ring = BaseRingView(context())
        ring.ringColor = Color.RED
        ring.ringWidth = 10f
        ring.ringProgressRatio = 0.25f
        layoutView(ring, 100, 100)
        val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        ring.draw(Canvas(bitmap))
        // By the rule in the comment below, width 10 puts the stroke at radii 35..45 around
        // (50,50). (78,22) is about 39.6 from the centre, up and to the right, inside the quarter
        // arc. (50,90) is 40 away at the bottom, outside a 0.25 arc.
        assertEquals(Color.RED, bitmap.getPixel(78, 22))
        assertEquals(0, Color.alpha(bitmap.getPixel(50, 90)))
        // A wider ring: the oval moves in by 20 and the stroke covers radii 20..40 around the centre.
        ring.ringWidth = 20f
        bitmap.eraseColor(Color.TRANSPARENT)
        ring.draw(Canvas(bitmap))
        // (65,34) is about 21.9 from the centre, inside 20..40 but outside the 35..45 band of
        // width 10, so this pixel proves the width change took effect.
        assertEquals(Color.RED, bitmap.getPixel(65, 34))
    }

    @Test
    fun surfaceViewDrawsOnItsWorkerOnlyWhileEnabled() {
        val surface = hostView(CountingSurfaceView(context()), 100, 100)
        assertTrue(DrawableHolder.getSurface().isValid)
        // Before isEnableDrawJob is set, startJob is expected to draw nothing, hence zero draws
        // after 100 ms.
        surface.startJob()
        Thread.sleep(100)
        assertEquals(0, surface.draws.get())
        surface.isEnableDrawJob = true
        // Enabling alone does not start drawing; startJob has to be called again.
        surface.startJob()
        com.calvitec.mvvm.waitUntil { surface.draws.get() >= 3 }
        assertTrue(surface.draws.get() >= 3)
        surface.stopJob()
        // The 50 ms wait lets a draw already in flight finish, so the count taken next must then
        // stay still over another 100 ms.
        Thread.sleep(50)
        val stopped = surface.draws.get()
        Thread.sleep(100)
        assertEquals(stopped, surface.draws.get())
        // A draw stopped midway still posts its canvas, and a detached view ends its thread
        assertEquals(DrawableHolder.locks.get(), DrawableHolder.unlocks.get())
        (surface.parent as android.view.ViewGroup).removeView(surface)
        // The join is bounded by 2 s, so a thread that never ends fails the next assertion instead
        // of hanging the test.
        surface.thread!!.join(2000)
        assertFalse(surface.thread!!.isAlive)
    }

    @Test
    fun tabLayoutFollowsAPagerAndAPagerCanStopPagingByTouch() {
        val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        val pager = ViewPager2(activity)
        pager.adapter = object : FragmentStateAdapter(activity) {
            override fun getItemCount() = 3
            override fun createFragment(position: Int) = Fragment()
        }
        val tabs = BaseTabLayout(activity)
        // The callback is given each tab and its position, so three adapter items give the tabs
        // T0, T1 and T2.
        tabs.attachViewPager2(pager) { tab, position -> tab.text = "T$position" }
        assertEquals(listOf("T0", "T1", "T2"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val legacy = BaseViewPager(activity)
        legacy.adapter = object : androidx.viewpager.widget.PagerAdapter() {
            override fun getCount() = 3
            override fun isViewFromObject(view: View, obj: Any) = view === obj
            override fun instantiateItem(container: android.view.ViewGroup, position: Int): Any =
                View(container.context).also { container.addView(it) }
        }
        hostView(legacy, 1000, 1000)
        fun drag() {
            // A leftward swipe from x 900 to 100 in 10 ms steps, 800px across a 1000px-wide pager.
            // idle(1000) then gives the settle time to run.
            listOf(MotionEvent.ACTION_DOWN to 900f, MotionEvent.ACTION_MOVE to 800f, MotionEvent.ACTION_MOVE to 400f,
                MotionEvent.ACTION_UP to 100f).forEachIndexed { i, (action, x) ->
                legacy.dispatchTouchEvent(MotionEvent.obtain(0, i * 10L, action, x, 10f, 0))
            }
            idle(1000)
        }
        drag()
        assertEquals(1, legacy.currentItem)
        legacy.isEnableScroll = false
        drag()
        // With isEnableScroll false, the same swipe is expected to leave the pager on page 1.
        assertEquals(1, legacy.currentItem)
    }

    @Test
    fun webViewIsSafeByDefaultAndFollowsScrollAndLifecycle() {
        val controller = Robolectric.buildActivity(TestActivity::class.java).setup()
        val activity = controller.get()
        val webView = BaseWebView(activity)
        activity.root.addView(webView)
        // Both settings are expected to be off on a new BaseWebView without any setup.
        assertFalse(webView.settings.javaScriptEnabled)
        assertFalse(webView.settings.allowFileAccess)
        val refresh = androidx.swiperefreshlayout.widget.SwipeRefreshLayout(activity)
        val top = FloatingActionButton(activity)
        webView.swipeRefreshLayout = refresh
        webView.floatUpTopButton = top
        val scrolls = mutableListOf<Int>()
        webView.setOnScrollChanged { _, t, _, _ -> scrolls += t }
        // Scrolled away from the top, the view is expected to disable the refresh layout and show
        // the back-to-top button.
        webView.scrollTo(0, 5000)
        assertFalse(refresh.isEnabled)
        assertEquals(View.VISIBLE, top.visibility)
        top.performClick()
        assertEquals(0, webView.scrollY)
        assertTrue(refresh.isEnabled)
        // The scroll listener sees both the scrollTo and the button's return to 0, in order.
        assertEquals(listOf(5000, 0), scrolls)
        idle()
        // The view is expected to tie itself to the activity lifecycle: idle() gives the resume
        // call, then controller.pause() and destroy() must reach pause and destroy.
        assertTrue(shadowOf(webView).wasOnResumeCalled())
        assertFalse(shadowOf(webView).wasOnPauseCalled())
        controller.pause()
        assertTrue(shadowOf(webView).wasOnPauseCalled())
        controller.stop().destroy()
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }
}
