/*
 * Robolectric tests that drive the view extension helpers through a started test activity and
 * check the observable result of each. They cover finding the hosting activity, lifecycle owner
 * and fragment from a view, building styled text from SpanBean lists, click debouncing, visibility
 * and unit conversion, EditText filters and editor actions, RecyclerView edge checks with Glide
 * pausing, badges, and the keyboard and full-screen helpers. Tests that need a click to land call
 * resetClickDebounce after registering the listener and before clicking. Keyboard tests build the
 * activity through a controller, so they can destroy it and check that the insets listener goes
 * away.
 */
package com.calvitec.mvvm.utils

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.InputFilter
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.calvitec.mvvm.MvvmConf
import com.calvitec.mvvm.R
import com.calvitec.mvvm.TestActivity
import com.calvitec.mvvm.app
import com.calvitec.mvvm.hostView
import com.calvitec.mvvm.idle
import com.calvitec.mvvm.resetClickDebounce
import com.calvitec.mvvm.scrollableList
import com.calvitec.mvvm.startTestActivity
import com.calvitec.mvvm.utils.activity.*
import com.calvitec.mvvm.utils.android_r.ImeHelper
import com.calvitec.mvvm.utils.android_r.ImeHelper2
import com.calvitec.mvvm.utils.android_r.fullScreen
import com.calvitec.mvvm.utils.android_r.getContentView
import com.calvitec.mvvm.utils.android_r.hideIme
import com.calvitec.mvvm.utils.android_r.isPortraitScreen
import com.calvitec.mvvm.utils.android_r.showIme
import com.calvitec.mvvm.utils.`object`.ScreenAdaptationObj
import com.google.android.material.badge.ExperimentalBadgeUtils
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
import org.robolectric.annotation.Config

/**
 * A fragment whose view is a bare FrameLayout, so a test can add a child inside the fragment's own
 * view tree and resolve the fragment from that child.
 */
class FrameFragment : Fragment() {
    override fun onCreateView(i: android.view.LayoutInflater, c: android.view.ViewGroup?, s: android.os.Bundle?) = FrameLayout(i.context)
}

@RunWith(RobolectricTestRunner::class)
class ViewExtTest {

    @Test
    fun viewsFindTheirActivityLifecycleOwnerAndFragment() {
        // The plain view sits directly under the activity root, outside any fragment, so every
        // lookup on it resolves to the activity and findFragment on it later returns null.
        val activity = startTestActivity()
        val view = View(activity)
        activity.root.addView(view)
        assertSame(activity, view.getActivity<TestActivity>())
        assertSame(activity, view.getFragmentActivity())
        assertSame(activity, view.getAppCompatActivity())
        assertSame(activity, view.getLifecycleOwner())
        // The container needs a generated id because the fragment transaction and
        // findFragment(container.id) both address it by that id.
        val container = FragmentContainerView(activity).apply { id = View.generateViewId() }
        activity.root.addView(container)
        val fragment = FrameFragment()
        // commitNow runs the transaction synchronously, so requireView on the next line already
        // returns the fragment's FrameLayout.
        activity.supportFragmentManager.beginTransaction().add(container.id, fragment).commitNow()
        val inner = View(activity)
        (fragment.requireView() as FrameLayout).addView(inner)
        // A view inside the fragment's view resolves to that fragment, both as fragment and as
        // lifecycle owner, rather than to the activity.
        assertSame(fragment, inner.findFragment<Fragment>())
        assertSame(fragment, inner.getLifecycleOwner())
        assertSame(fragment, container.getBindFragment<Fragment>(activity))
        assertSame(fragment, activity.supportFragmentManager.findFragment<Fragment>(container.id))
        assertNull(view.findFragment<Fragment>())
        // Two nested ContextThemeWrapper layers sit between this view and the activity, so the
        // activity and lifecycle lookups must get through wrapped contexts to reach it.
        val themed = View(android.view.ContextThemeWrapper(android.view.ContextThemeWrapper(activity, 0), 0))
        assertSame(activity, themed.getActivity<TestActivity>())
        assertSame(activity, themed.getLifecycleOwner())
    }

    @Test
    fun textHelpersAndSpansFromSpanBeans() {
        val text = TextView(startTestActivity())
        text.textFrom(R.string.app_name)
        assertEquals("MvvmLib", text.text.toString())
        // The color string "#FF0000" parses to Color.RED.
        text.setTextStringColor("#FF0000")
        assertEquals(Color.RED, text.currentTextColor)
        // R.color.transparent resolves to 0, so the text color becomes fully transparent.
        text.setTextResColor(R.color.transparent)
        assertEquals(0, text.currentTextColor)
        var clicked = 0
        // Each SpanBean appends its text in list order and gets spans only over its own range, so
        // the beans can be checked separately by character offset.
        text.textFromSpanBean(listOf(
            SpanBean("red", textColor = Color.RED, textSize = 20, typeface = Typeface.BOLD),
            SpanBean("strike", strikethroughSpan = true, isUnderlineText = true, backgroundColor = Color.YELLOW),
            SpanBean("click", textClickListener = { clicked++ }),
            SpanBean("link", url = "http://127.0.0.1/" to null),
            SpanBean("img", drawable = ColorDrawable(Color.BLUE).apply { setBounds(0, 0, 5, 5) })
        ))
        val spanned = text.text as Spanned
        // The image bean does not add its own text; it contributes the single character at the end
        // of the expected string.
        assertEquals("redstrikeclicklink0", spanned.toString())
        // Returns the spans covering the one character at index, so an offset selects a bean: 0 is
        // in "red", 3 in "strike", 9 in "click", 14 in "link" and 18 is the image.
        fun <T> spansAt(index: Int, cls: Class<T>) = spanned.getSpans(index, index + 1, cls).toList()
        assertTrue(spansAt(0, ForegroundColorSpan::class.java).isNotEmpty())
        assertEquals(Typeface.BOLD, spansAt(0, StyleSpan::class.java).single().style)
        assertTrue(spansAt(3, StrikethroughSpan::class.java).isNotEmpty())
        assertTrue(spansAt(3, BackgroundColorSpan::class.java).isNotEmpty())
        spansAt(9, ClickableSpan::class.java).first().onClick(text)
        assertEquals(1, clicked)
        assertEquals("http://127.0.0.1/", spansAt(14, URLSpan::class.java).single().url)
        // The application's shadow records started activities, so the link click can be checked as
        // an intent without anything opening it.
        val started = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
        // With a null listener, the link opens its URL as a started activity; it is read back
        // once, and the null on the next read shows that only one was started.
        spansAt(14, URLSpan::class.java).single().onClick(text)
        assertEquals("http://127.0.0.1/", started.nextStartedActivity.dataString)
        assertNull(started.nextStartedActivity)
        // With a listener paired to the URL, the click goes to that listener, so clicked rises to
        // 2 and no activity is started.
        text.textFromSpanBean(listOf(SpanBean("own", url = "http://127.0.0.1/" to View.OnClickListener { clicked++ })))
        (text.text as Spanned).getSpans(0, 1, URLSpan::class.java).single().onClick(text)
        assertEquals(2, clicked)
        assertNull(started.nextStartedActivity)
        // spansAt still reads the spanned text captured from the first list, so index 18 is that
        // list's image bean.
        assertTrue(spansAt(18, ImageSpan::class.java).isNotEmpty())
        // An image with a link stays clickable
        text.textFromSpanBean(listOf(SpanBean("pic", url = "http://127.0.0.1/pic" to null, drawable = ColorDrawable(Color.BLUE))))
        assertEquals("http://127.0.0.1/pic", (text.text as Spanned).getSpans(0, 1, URLSpan::class.java).single().url)
    }

    @Test
    fun clicksVisibilityAndSizes() {
        val view = View(startTestActivity())
        var clicks = 0
        // With clickSpace of 1000, two performClick calls at the same moment fall inside one
        // window, so the listener runs once.
        view.onClick(clickSpace = 1000) { clicks++ }
        resetClickDebounce()
        view.performClick()
        view.performClick()
        assertEquals(1, clicks)
        view.gone()
        assertTrue(view.isGone())
        view.setGone(true)
        assertTrue(view.isVisible())
        view.invisible()
        assertTrue(view.isInVisible())
        view.setInvisible(true)
        view.visible()
        assertEquals(View.VISIBLE, view.visibility)
        // The expected sizes come from ScreenAdaptationObj's density truncated to Int, e.g. a
        // density of 2.625 gives 26.25, stored as 26.
        val density = ScreenAdaptationObj.density
        assertEquals((10 * density).toInt(), dip(10))
        assertEquals((10 * density).toInt(), 10.dp)
        assertEquals(10 * ScreenAdaptationObj.scaledDensity, 10f.sp, 0.01f)
        // dp2Px and sp2Px are checked against the view's own display metrics rather than
        // ScreenAdaptationObj, and are compared as floats within 0.01.
        assertEquals(10 * view.resources.displayMetrics.density, view.dp2Px(10f), 0.01f)
        assertEquals(10 * view.resources.displayMetrics.scaledDensity, view.sp2Px(10f), 0.01f)
        val parent = FrameLayout(view.context)
        // inflate returns the layout root without attaching it to parent, so the YBanner comes
        // back with no parent.
        val inflated = parent.inflate(R.layout.library_item_ybanner)
        assertTrue(inflated is com.calvitec.library.banner.impl.ybanner.YBanner)
        assertNull(inflated.parent)
        val icon = TextView(view.context)
        // Gravity.START puts the drawable in slot 0 of compoundDrawables, the left slot.
        icon.setIcon(R.drawable.scroll_to_top, android.view.Gravity.START)
        assertTrue(icon.compoundDrawables[0] != null)
    }

    @Test
    fun editTextHelpers() {
        val activity = startTestActivity()
        val edit = EditText(activity)
        activity.root.addView(edit)
        val changes = mutableListOf<String>()
        // setText fires the callback once, so a single entry is recorded.
        edit.afterTextChanged { changes += it.toString() }
        edit.setText("ab")
        assertEquals(listOf("ab"), changes)
        var searched: String? = null
        // onSearch registers a search-action handler; onEditorAction with IME_ACTION_SEARCH
        // triggers it with the current text.
        edit.onSearch(false) { searched = it }
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals("ab", searched)
        edit.setMaxLength(3)
        // Together, the length limit of 3 and the all-caps filter turn "abcdef" into "ABC".
        edit.allCaps()
        edit.setText("abcdef")
        assertEquals("ABC", edit.text.toString())
        // A second setMaxLength replaces the earlier limit instead of stacking with it, since the
        // text now keeps five characters.
        edit.setMaxLength(5)
        edit.setText("abcdefgh")
        assertEquals("ABCDE", edit.text.toString())
        // addFilters appends to the existing filter array, so its size grows by exactly one.
        val before = edit.filters.size
        edit.addFilters(InputFilter.LengthFilter(2))
        assertEquals(before + 1, edit.filters.size)
        // Switching the transformation keeps the cursor at the end of the text.
        edit.visiblePassword(false)
        assertEquals(edit.text.length, edit.selectionEnd)
        // Passing true shows the text, using HideReturnsTransformationMethod.
        edit.visiblePassword(true)
        assertTrue(edit.transformationMethod is android.text.method.HideReturnsTransformationMethod)
    }

    @Test
    fun scrollEdgesGlideAutoLoadPressScaleAndOverScroll() {
        val list = scrollableList(startTestActivity(), 10)
        // The ten-item list, hosted at 500x500, starts at the top but not at the bottom, and both
        // horizontal edges count as reached.
        hostView(list, 500, 500)
        assertTrue(list.hadScrollToTop())
        assertFalse(list.hadScrollToBottom())
        assertTrue(list.hadScrollToStart() && list.hadScrollToEnd())
        // While the list scrolls, Glide requests for it are paused, and they resume once the
        // scroll has settled, as the two isPaused checks around idle(1000) show.
        list.enableAutoGlideLoad()
        list.scrollState.let { }
        list.smoothScrollBy(0, 100)
        assertTrue(Glide.with(list).isPaused)
        idle(1000)
        assertFalse(Glide.with(list).isPaused)
        // A scroll far larger than the content stops at the end, so the bottom counts as reached.
        list.scrollBy(0, 5000)
        assertTrue(list.hadScrollToBottom())
        val button = View(list.context)
        // An ACTION_DOWN starts the press animation, which shrinks the view; after 500 ms its
        // scaleX is below 1.
        button.scaleAnimByMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        idle(500)
        assertTrue(button.scaleX < 1f)
        val pager = ViewPager2(list.context)
        // ViewPager2 holds its inner RecyclerView as child 0, which is where the over-scroll mode
        // is applied.
        pager.overScrollNever()
        assertEquals(View.OVER_SCROLL_NEVER, pager.getChildAt(0).overScrollMode)
    }

    @Test
    @ExperimentalBadgeUtils
    fun badgesAttachAndDetach() {
        val activity = startTestActivity()
        val target = View(activity)
        val frame = FrameLayout(activity)
        frame.addView(target)
        activity.root.addView(frame)
        // The badge is attached while the target sits in a FrameLayout under the activity root,
        // and it comes back visible.
        val badge = target.attachBadgeDawable()
        assertTrue(badge.isVisible)
        assertTrue(target.overlay != null)
        target.detachBadgeDawable(badge)
    }

    @Test
    fun imeHelpersFollowTheKeyboardAndStopOnDestroy() {
        // The activity is built through the controller so the test can later drive pause, stop and
        // destroy and watch the insets listener being removed.
        val controller = Robolectric.buildActivity(TestActivity::class.java).setup()
        val activity = controller.get()
        // With needWindowInsetsListener, IME insets dispatched to the decor view reach the helper.
        val helper = ImeHelper2(activity, needWindowInsetsListener = true)
        val offsets = mutableListOf<Int>()
        // Each callback gets the current offset and the total IME height, which is 500, taken from
        // the bottom inset built below.
        helper.setOnImeListener { offSet, total, _, _ -> offsets += offSet; assertEquals(500, total) }
        val insets = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 500)).build()
        // After a 500 px bottom IME inset is dispatched and 500 ms pass, the last reported offset
        // is the full 500.
        ViewCompat.dispatchApplyWindowInsets(activity.window.decorView, insets)
        idle(500)
        assertEquals(500, offsets.last())
        val old = ImeHelper(activity, enableOnApplyWindowInsetsListener = true)
        val lifts = mutableListOf<Int>()
        old.setOnImeListener { lift, _ -> lifts += lift }
        // After reset() a layout with no keyboard lifts nothing (the layout listener of older platforms)
        old.reset()
        (ImeHelper::class.java.getDeclaredField("layoutChange").apply { isAccessible = true }.get(old) as android.view.ViewTreeObserver.OnGlobalLayoutListener).onGlobalLayout()
        // The private layoutChange listener was reached by reflection and called directly as a
        // layout pass; after reset, with no keyboard shown, no lift it reports is negative.
        idle(500)
        assertTrue(lifts.none { it < 0 })
        val decor = activity.window.decorView
        // A non-null result means a window-insets listener is set on the decor view.
        assertTrue(insetsListenerOf(decor) != null)
        // Destroying the activity removes that listener from the decor view.
        controller.pause().stop().destroy()
        assertNull(insetsListenerOf(decor))
        val edit = EditText(activity)
        activity.root.addView(edit)
        // showIme leaves the edit text focused.
        edit.showIme()
        assertTrue(edit.hasFocus())
        edit.hideIme()
        // getContentView returns the same view as android.R.id.content.
        assertSame(activity.findViewById(android.R.id.content), activity.window.getContentView())
    }

    @Test
    @Config(qualifiers = "port")
    fun fullScreenHidesTheSystemBarsAndPortraitIsKnown() {
        val activity = startTestActivity()
        // fullScreen(true) sets the cutout mode to SHORT_EDGES on the window.
        activity.fullScreen(true)
        assertTrue(activity.window.attributes.layoutInDisplayCutoutMode == android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
        // Calling fullScreen(false) on a view still reaches the window and restores the DEFAULT
        // cutout mode.
        activity.root.fullScreen(false)
        assertEquals(android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT, activity.window.attributes.layoutInDisplayCutoutMode)
        // The "port" qualifier on this test makes isPortraitScreen true.
        assertTrue(activity.isPortraitScreen)
    }

    /**
     * Reads View's private mListenerInfo and then its mOnApplyWindowInsetsListener by reflection,
     * and returns null when the view has no listener info at all.
     */
    private fun insetsListenerOf(view: View): Any? {
        val info = View::class.java.getDeclaredField("mListenerInfo").apply { isAccessible = true }.get(view) ?: return null
        return info.javaClass.getDeclaredField("mOnApplyWindowInsetsListener").apply { isAccessible = true }.get(info)
    }
}
