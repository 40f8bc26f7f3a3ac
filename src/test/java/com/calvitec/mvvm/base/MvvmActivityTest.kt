/*
 * Robolectric tests of MvvmActivity: the order of the view-creation hooks, click wiring with a
 * debounce, lifecycle-bound versus forever LiveData observers, density adaptation and a
 * per-activity locale. RecordingActivity logs each hook, click and observed value so the tests can
 * compare whole sequences; LocaleActivity only supplies a language tag. The Config qualifiers fix
 * a 400dp by 800dp xhdpi screen, which is 800 by 1600 pixels. reset() puts the shared MvvmConf
 * settings back after each test, because tests change them and they are read by every later
 * activity.
 */
package com.calvitec.mvvm.base

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.lifecycle.MutableLiveData
import com.calvitec.mvvm.MvvmConf
import com.calvitec.mvvm.TestActivity
import com.calvitec.mvvm.app
import com.calvitec.mvvm.startTestActivity
import com.calvitec.mvvm.base.livedata.LiveDataWrap
import com.calvitec.mvvm.base.livedata.wrapObserver
import com.calvitec.mvvm.resetClickDebounce
import com.calvitec.mvvm.utils.activity.dip
import com.calvitec.mvvm.utils.`object`.ScreenAdaptationObj
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * adapt and tag are vars read by the overriding getters on each access, so a test can switch
 * adaptation after the activity exists.
 */
class RecordingActivity : MvvmActivity() {
    val calls = mutableListOf<String>()
    val clicks = mutableListOf<View>()
    lateinit var button: Button
    val lifecycleData = MutableLiveData<String>()
    val foreverData = MutableLiveData<String>()
    val seen = mutableListOf<String>()
    var adapt = true
    var tag: String? = null

    override val isNeedScreenAdaptation get() = adapt
    override val languageTag get() = tag

    /**
     * Returning null means no wrapper view; the test then expects the button to sit directly in
     * the content frame.
     */
    override fun beforeMvvmCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ViewGroup? {
        calls += "before"
        return null
    }

    override fun onMvvmCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): Any {
        calls += "create"
        button = Button(this)
        return button
    }

    /**
     * Calls super so the default placement of the created view still happens.
     */
    override fun afterMvvmCreateView(inflater: LayoutInflater, beforeView: ViewGroup?, createView: Any?, savedInstanceState: Bundle?): Any? {
        calls += "after"
        return super.afterMvvmCreateView(inflater, beforeView, createView, savedInstanceState)
    }

    override fun initUi(savedInstanceState: Bundle?) {
        calls += "initUi"
    }

    override fun initData() {
        calls += "initData"
    }

    /**
     * button is set in onMvvmCreateView, which per the asserted order runs before this list is
     * used.
     */
    override fun getClickView(): List<View> = listOf(button)

    override fun onSingleClick(view: View) {
        clicks += view
    }

    /**
     * The "l:" and "f:" prefixes tell the lifecycle-bound observer apart from the forever one in
     * seen.
     */
    override fun getObserverLiveData(): List<LiveDataWrap> = listOf(lifecycleData.wrapObserver { seen += "l:$it" })

    override fun getObserverLiveDataForever(): List<LiveDataWrap> = listOf(foreverData.wrapObserver { seen += "f:$it" })
}

class LocaleActivity : MvvmActivity() {
    override val languageTag get() = "fr-FR"
    override fun onMvvmCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = View(this)
    override fun initUi(savedInstanceState: Bundle?) {}
    override fun initData() {}
    override fun getClickView(): List<View>? = null
    override fun onSingleClick(view: View) {}
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class MvvmActivityTest {

    @After
    fun reset() {
        MvvmConf.enableScreenAdaptation = true
        // Defaults: a 360 dp design width, adaptation by width and a 300 ms double-click space.
        MvvmConf.screenAdaptationUiDp = 360
        MvvmConf.screenAdaptationByWidth = true
        MvvmConf.doubleClickSpace = 300
    }

    @Test
    fun createsViewThenInitsAndWiresClicksWithDebounce() {
        val controller = Robolectric.buildActivity(RecordingActivity::class.java).setup()
        val activity = controller.get()
        assertEquals(listOf("before", "create", "after", "initUi", "initData"), activity.calls)
        assertEquals(activity.button, activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
        // Reset so earlier clicks do not debounce the first click here.
        resetClickDebounce()
        activity.button.performClick()
        activity.button.performClick()
        assertEquals(1, activity.clicks.size)
        // A space of 0 turns the debounce off, and the setting is read at click time, so the third
        // click counts at once.
        MvvmConf.doubleClickSpace = 0
        activity.button.performClick()
        assertEquals(2, activity.clicks.size)
    }

    @Test
    fun observesWithLifecycleAndForeverThenRemovesAllOnDestroy() {
        val controller = Robolectric.buildActivity(RecordingActivity::class.java).setup()
        val activity = controller.get()
        activity.lifecycleData.value = "a"
        activity.foreverData.value = "b"
        // Once stopped, the lifecycle observer is inactive and misses "c", while the forever
        // observer still gets "d".
        controller.pause().stop()
        activity.lifecycleData.value = "c"
        activity.foreverData.value = "d"
        assertEquals(listOf("l:a", "f:b", "f:d"), activity.seen)
        // Destroying removes both kinds of observer.
        controller.destroy()
        assertFalse(activity.lifecycleData.hasObservers())
        assertFalse(activity.foreverData.hasObservers())
    }

    @Test
    fun resourcesGetTheAdaptedDensity() {
        val activity = Robolectric.buildActivity(RecordingActivity::class.java).setup().get()
        val metrics = activity.resources.displayMetrics
        // Density is the system pixel width divided by the 360 dp design width: 800 / 360 ≈ 2.222.
        val expected = android.content.res.Resources.getSystem().displayMetrics.widthPixels / 360f
        assertEquals(expected, metrics.density, 0.001f)
        assertEquals(expected, ScreenAdaptationObj.density, 0.001f)
        // dip(10) truncates 10 × 2.222 to 22.
        assertEquals((10 * expected).toInt(), dip(10))
        // Switching to height changes the density on the next read without recreating the
        // activity: 1600 / 360 ≈ 4.444.
        MvvmConf.screenAdaptationByWidth = false
        val byHeight = android.content.res.Resources.getSystem().displayMetrics.heightPixels / 360f
        assertEquals(byHeight, activity.resources.displayMetrics.density, 0.001f)
    }

    @Test
    fun adaptationOffGivesTheSystemMetricsBack() {
        val system = android.content.res.Resources.getSystem().displayMetrics
        val activity = Robolectric.buildActivity(RecordingActivity::class.java).setup().get()
        // With the activity's own flag off, the system density (2.0 at xhdpi) comes back.
        activity.adapt = false
        assertEquals(system.density, activity.resources.displayMetrics.density, 0.001f)
        activity.adapt = true
        // The global switch off wins over the activity's true flag, and ScreenAdaptationObj also
        // falls back to the system density.
        MvvmConf.enableScreenAdaptation = false
        assertEquals(system.density, activity.resources.displayMetrics.density, 0.001f)
        assertEquals(system.density, ScreenAdaptationObj.density, 0.001f)
    }

    @Test
    fun otherActivitiesAreAdaptedThroughTheLifecycleCallbacks() {
        val activity: Activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        // TestActivity is expected to get the same width-based density as RecordingActivity.
        val expected = android.content.res.Resources.getSystem().displayMetrics.widthPixels / 360f
        assertEquals(expected, activity.resources.displayMetrics.density, 0.001f)
    }

    @Test
    fun languageTagSetsTheLocaleAndHelpersAreReady() {
        val activity = Robolectric.buildActivity(LocaleActivity::class.java).setup().get()
        // The tag changes only this activity's configuration; the application and a newly started
        // activity stay on "en".
        assertEquals("fr", activity.resources.configuration.locales[0].language)
        assertEquals("en", app.resources.configuration.locales[0].language)
        assertEquals("en", startTestActivity().resources.configuration.locales[0].language)
        assertTrue(activity.navigateForResultHelper != null && activity.permissionForResultHelper != null)
    }
}
