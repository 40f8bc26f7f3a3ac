/*
 * Robolectric tests for the fragment, dialog, bottom sheet, IME dialog and popup screen bases.
 * Each test subclass fills in the same hooks (view creation, initUi, initData, click views and
 * observed LiveData) and records what the base class does with them. The tests drive a hosting
 * TestActivity through setup, touches, window insets or show and dismiss. They call idle() so that
 * posted fragment transactions and dialog work finish before each assertion. addFragment attaches
 * fragments to the activity root and gives the root an id first when it has none.
 */
package com.calvitec.mvvm.base

import android.os.Bundle
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import com.calvitec.mvvm.R
import com.calvitec.mvvm.TestActivity
import com.calvitec.mvvm.base.helper.annotation.MvvmActivityViewModel
import com.calvitec.mvvm.base.livedata.LiveDataWrap
import com.calvitec.mvvm.base.livedata.wrapObserver
import com.calvitec.mvvm.idle
import com.calvitec.mvvm.startTestActivity
import com.calvitec.mvvm.utils.activity.getScreenInfo
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.calvitec.mvvm.base.helper.annotation.MvvmViewModel as InjectViewModel

class SharedViewModel : MvvmViewModel()

/**
 * own is injected at fragment scope and shared at activity scope; the test expects them to be
 * different instances.
 */
class RecordingFragment : MvvmFragment() {
    val calls = mutableListOf<String>()
    val data = MutableLiveData<String>()
    val seen = mutableListOf<String>()
    var firstVisible = 0
    var backs = 0

    @InjectViewModel
    lateinit var own: SharedViewModel

    @MvvmActivityViewModel
    lateinit var shared: SharedViewModel

    override fun onMvvmCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): Any {
        calls += "create"
        return TextView(inflater.context)
    }

    override fun initUi(savedInstanceState: Bundle?) {
        calls += "initUi"
    }

    override fun initData() {
        calls += "initData"
    }

    override fun getClickView(): List<View>? = null
    override fun onSingleClick(view: View) {}
    override fun getObserverLiveData(): List<LiveDataWrap> = listOf(data.wrapObserver { seen += it })
    override fun onFirstVisible() {
        firstVisible++
    }

    /**
     * The test expects one count per back press sent through the activity's dispatcher.
     */
    override fun onBackPressed() = backPressed { backs++ }
}

class TestDialog : MvvmDialog() {
    var content: View? = null
    override fun onMvvmCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): Any =
        TextView(inflater.context).apply { text = "dialog"; content = this }

    override fun initUi(savedInstanceState: Bundle?) {}
    override fun initData() {}
    override fun getClickView(): List<View>? = null
    override fun onSingleClick(view: View) {}
    override fun getDialogDimAmount() = 0.3f
}

class TestSheet : MvvmBottomSheetDialog() {
    override fun onMvvmCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): Any =
        TextView(inflater.context).apply { text = "sheet" }

    override fun initUi(savedInstanceState: Bundle?) {}
    override fun initData() {}
    override fun getClickView(): List<View>? = null
    override fun onSingleClick(view: View) {}
}

/**
 * Records the offset passed on each IME change, so the test can check the sequence of keyboard
 * heights.
 */
class TestImeDialog : MvvmImeDialog() {
    lateinit var edit: EditText
    val changes = mutableListOf<Int>()
    override fun onMvvmCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): Any =
        EditText(inflater.context).also { edit = it }

    override fun getFocusViewView(): EditText = edit
    override fun onImeStatusChange(offSet: Int, imeHeight: Int, statusBarHeight: Int, navigationBarHeight: Int): Boolean {
        changes += offSet
        return false
    }
}

/**
 * created counts view builds, which shows the content is rebuilt on every show.
 */
class TestPopupDialog : PopupWindowDialog() {
    var created = 0
    val data = MutableLiveData<String>()
    val seen = mutableListOf<String>()
    val clicked = mutableListOf<View>()
    lateinit var button: TextView
    override fun onMvvmCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): Any {
        created++
        return TextView(inflater.context).also { button = it }
    }

    override fun initUi(savedInstanceState: Bundle?) {}
    override fun initData() {}
    override fun getClickView(): List<View> = listOf(button)
    override fun onSingleClick(view: View) {
        clicked += view
    }

    override fun getObserverLiveData(): List<LiveDataWrap> = listOf(data.wrapObserver { seen += it })
}

@RunWith(RobolectricTestRunner::class)
class MvvmScreensTest {

    /**
     * A fragment container needs a real id; a generated one is stored on the root, so later calls
     * reuse it.
     */
    private fun addFragment(activity: TestActivity, fragment: MvvmFragment) {
        activity.supportFragmentManager.beginTransaction().add(activity.root.id.takeIf { it != View.NO_ID }
            ?: View.generateViewId().also { activity.root.id = it }, fragment).commitNow()
    }

    @Test
    fun fragmentRunsTheContractOnItsViewLifecycle() {
        val controller = Robolectric.buildActivity(TestActivity::class.java).setup()
        val activity = controller.get()
        val fragment = RecordingFragment()
        addFragment(activity, fragment)
        // Hooks run in the same order as in the activity, and onFirstVisible fires once on attach.
        assertEquals(listOf("create", "initUi", "initData"), fragment.calls)
        assertEquals(1, fragment.firstVisible)
        assertNotNull(fragment.own)
        // The activity-scoped field must be the same instance the activity's own provider returns.
        assertSame(androidx.lifecycle.ViewModelProvider(activity)[SharedViewModel::class.java], fragment.shared)
        assertFalse(fragment.own === fragment.shared)
        fragment.data.value = "x"
        assertEquals(listOf("x"), fragment.seen)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, fragment.backs)
        // Pausing and resuming again does not repeat onFirstVisible.
        controller.pause().resume()
        assertEquals(1, fragment.firstVisible)
        // The fragment's title falls back to the host activity's title.
        assertEquals(activity.title, fragment.title)
        // Removing the fragment drops its observers.
        activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        assertFalse(fragment.data.hasObservers())
    }

    @Test
    fun dialogWrapsItsContentInATouchLayerThatDismissesOutside() {
        val activity = startTestActivity()
        val dialog = TestDialog()
        dialog.show(activity)
        idle()
        assertTrue(dialog.dialog!!.isShowing)
        assertEquals(0.3f, dialog.dialog!!.window!!.attributes.dimAmount, 0.001f)
        // The dialog's root view is a FrameLayout touch layer, with the content as its first
        // child.
        val touchLayer = dialog.requireView() as FrameLayout
        assertSame(dialog.content, touchLayer.getChildAt(0))
        // Manual layout: the content covers the top 100 px of a 1000 by 2000 layer, so a tap at y
        // 50 lands inside it and keeps the dialog, while a tap at y 1500 falls outside and
        // dismisses it.
        touchLayer.layout(0, 0, 1000, 2000)
        dialog.content!!.layout(0, 0, 1000, 100)
        touchLayer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500f, 50f, 0))
        touchLayer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 500f, 50f, 0))
        assertTrue(dialog.dialog!!.isShowing)
        touchLayer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500f, 1500f, 0))
        touchLayer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 500f, 1500f, 0))
        idle()
        assertTrue(dialog.dialog == null || !dialog.dialog!!.isShowing)
    }

    @Test
    fun safeShowWaitsForTheStartedHostAndNeverShowsTwice() {
        // Created only, so the host is not started yet.
        val controller = Robolectric.buildActivity(TestActivity::class.java).create()
        val activity = controller.get()
        val dialog = TestDialog()
        // Both calls come before start: nothing is added until the host starts, and then exactly
        // one instance is added.
        dialog.safeShow(activity)
        dialog.safeShow(activity)
        idle()
        assertFalse(dialog.isAdded)
        controller.start().resume()
        idle()
        assertTrue(dialog.isAdded)
        assertEquals(1, activity.supportFragmentManager.fragments.count { it is TestDialog })
        var dismissed = 0
        dialog.addOnDismissListener { dismissed++ }
        // safeDismiss fires the dismiss listener once and detaches the dialog, which can then be
        // shown again.
        dialog.safeDismiss()
        idle()
        assertEquals(1, dismissed)
        assertFalse(dialog.isAdded)
        dialog.safeShow(activity)
        idle()
        assertTrue(dialog.isAdded)
    }

    @Test
    fun showAsDropTopOrBottomPlacesTheDialogBelowAnAnchorInTheTopHalf() {
        val activity = startTestActivity()
        val anchor = View(activity)
        // The anchor is 100 by 20 px at left 40 and top 60, in the top half of the 1080 by 1920
        // root.
        activity.root.addView(anchor, FrameLayout.LayoutParams(100, 20).apply { topMargin = 60; leftMargin = 40 })
        activity.root.measure(0, 0)
        activity.root.layout(0, 0, 1080, 1920)
        val dialog = TestDialog()
        dialog.showAsDropTopOrBottom(anchor, false)
        idle()
        // Below an anchor in the top half, the content is placed TOP or START, with topMargin
        // equal to the anchor's screen top plus its height 20, minus the status bar height. For
        // example, a screen top of 60 gives 80 minus that height, and marginStart equals the
        // anchor's screen x.
        val lp = dialog.content!!.layoutParams as FrameLayout.LayoutParams
        val location = IntArray(2).also { anchor.getLocationOnScreen(it) }
        assertEquals(Gravity.TOP or Gravity.START, lp.gravity)
        assertTrue(lp.topMargin >= 0)
        assertEquals(location[1] + 20 - activity.getScreenInfo().statusBarHeight, lp.topMargin)
        assertEquals(location[0], lp.marginStart)
    }

    @Test
    fun bottomSheetUsesItsThemeAndImeDialogFocusesItsEditText() {
        val activity = startTestActivity()
        val sheet = TestSheet()
        sheet.show(activity)
        idle()
        // The sheet's dialog must be a material BottomSheetDialog.
        assertTrue(sheet.dialog is BottomSheetDialog)
        sheet.dismiss()
        idle()
        assertFalse(sheet.isAdded)
        val ime = TestImeDialog()
        ime.show(activity)
        idle()
        // Showing the IME dialog focuses its EditText.
        assertTrue(ime.edit.hasFocus())
        // Builds insets with the given keyboard height and a fixed 120 px navigation bar.
        fun keyboard(imeBottom: Int) = androidx.core.view.WindowInsetsCompat.Builder()
            .setInsets(androidx.core.view.WindowInsetsCompat.Type.ime(), androidx.core.graphics.Insets.of(0, 0, 0, imeBottom))
            .setInsets(androidx.core.view.WindowInsetsCompat.Type.navigationBars(), androidx.core.graphics.Insets.of(0, 0, 0, 120))
            .build().toWindowInsets()!!
        val decor = ime.requireDialog().window!!.decorView
        // A 900 px keyboard minus the 120 px navigation bar gives 780 px of bottom padding; the
        // raw 900 goes to onImeStatusChange.
        decor.dispatchWindowInsetsAnimationProgress(keyboard(900), mutableListOf())
        assertEquals(780, ime.requireView().paddingBottom)
        // A closed keyboard sends offset 0 and clears the padding.
        decor.dispatchWindowInsetsAnimationProgress(keyboard(0), mutableListOf())
        assertEquals(listOf(900, 0), ime.changes)
        assertEquals(0, ime.requireView().paddingBottom)
    }

    @Test
    fun popupDimsTheHostWhileShownAndRestoresItOnce() {
        val activity = startTestActivity()
        val popup = MvvmPopupWindow(TextView(activity), 100, 100)
        popup.showAtLocation(activity.root, Gravity.CENTER, 0, 0)
        // Showing dims the host window to alpha 0.6; AnimScaleCenter is the default animation.
        assertEquals(0.6f, activity.window.attributes.alpha, 0.001f)
        assertEquals(R.style.AnimScaleCenter, popup.animationStyle)
        popup.dismiss()
        assertEquals(1f, activity.window.attributes.alpha, 0.001f)
        // A second dismiss leaves alpha at 1, so the window is restored only once.
        popup.dismiss()
        assertEquals(1f, activity.window.attributes.alpha, 0.001f)
        // A plain FragmentActivity host is dimmed the same way.
        val plain = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).setup().get()
        MvvmPopupWindow(TextView(plain), 100, 100).showAtLocation(plain.window.decorView, Gravity.CENTER, 0, 0)
        assertEquals(0.6f, plain.window.attributes.alpha, 0.001f)
    }

    @Test
    fun popupWindowDialogBuildsItsContentOnEveryShowAndObservesAndWiresClicks() {
        val activity = startTestActivity()
        val popup = TestPopupDialog()
        // show builds the content, starts the observers and wires the clicks.
        popup.show(activity)
        popup.data.value = "a"
        com.calvitec.mvvm.resetClickDebounce()
        popup.button.performClick()
        assertEquals(listOf("a"), popup.seen)
        assertEquals(listOf<View>(popup.button), popup.clicked)
        popup.dismiss()
        // Dismissing removes the observers; the next show builds the content again, so created
        // reaches 2.
        assertFalse(popup.data.hasObservers())
        popup.show(activity)
        assertEquals(2, popup.created)
        popup.dismiss()
        popup.show(activity, Gravity.BOTTOM)
        // The gravity passed to show ends up on the content's layout params.
        assertEquals(Gravity.BOTTOM, (popup.button.layoutParams as FrameLayout.LayoutParams).gravity)
        assertTrue(Looper.myLooper() != null)
        // Runs any work still queued on the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
