/*
 * Robolectric tests for the data layer. They check that view models inject and cache repositories
 * and named LiveData and clear both in onCleared. They follow coroutine runs as they move a status
 * LiveData through Running, Success and Error, and they check the StatusData holder and setting
 * values from other threads. They also cover a switch view driven by status changes, reflective
 * view binding, paged lists feeding an adapter, lifecycle forwarding and click debouncing. Each
 * test builds its own objects and calls idle() after asynchronous steps so that queued main-looper
 * work runs before the assertions.
 */
package com.calvitec.mvvm.base

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.calvitec.mvvm.app
import com.calvitec.mvvm.base.helper.ILifecycleObserver
import com.calvitec.mvvm.base.helper.PageHelper
import com.calvitec.mvvm.base.helper.SingleClickListener
import com.calvitec.mvvm.base.helper.annotation.MvvmModel as InjectModel
import com.calvitec.mvvm.base.helper.annotation.autoCreateModel
import com.calvitec.mvvm.base.helper.createViewBinding
import com.calvitec.mvvm.base.helper.refreshPageHelper
import com.calvitec.mvvm.base.helper.updatePageHelper
import com.calvitec.mvvm.base.livedata.NullResultException
import com.calvitec.mvvm.base.livedata.StatusData
import com.calvitec.mvvm.base.livedata.createStatusLiveData
import com.calvitec.mvvm.base.livedata.data
import com.calvitec.mvvm.base.livedata.isError
import com.calvitec.mvvm.base.livedata.isSuccess
import com.calvitec.mvvm.base.livedata.runWithStatus
import com.calvitec.mvvm.base.livedata.running
import com.calvitec.mvvm.base.livedata.safeSetValue
import com.calvitec.mvvm.base.livedata.status
import com.calvitec.mvvm.base.livedata.wrapWithSwitchViewObserver
import com.calvitec.mvvm.adapter.mvvmRcvAdapter
import com.calvitec.mvvm.example.ItemNameBinding
import com.calvitec.mvvm.example.NameHolder
import com.calvitec.mvvm.idle
import com.calvitec.mvvm.resetClickDebounce
import com.calvitec.mvvm.view.SimpleSwitchView
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Repository that sets a flag when onCleared reaches it, so a test can prove the owning view model
 * clears its models; super runs first so the base clearing still happens.
 */
class CountModel : MvvmRepository() {
    var cleared = false
    override fun onCleared() {
        super.onCleared()
        cleared = true
    }
}

/**
 * Open so ChildViewModel can inherit the annotated repository field; clear() exposes onCleared so
 * a test can end the view model without a store.
 */
open class InjectingViewModel : MvvmViewModel() {
    @InjectModel
    lateinit var repository: CountModel
    /**
     * Fetched by the key "values"; a later getLiveData with the same key must return this same
     * instance.
     */
    val values = getLiveData<String>("values")
    fun clear() = onCleared()
}

/** Its model field is inherited, and is filled all the same. */
class ChildViewModel : InjectingViewModel()

/**
 * Gives the loading and other states plain text views, so the tests can read their visibility
 * without inflating layouts.
 */
class TestSwitchView(context: Context) : SimpleSwitchView(context) {
    override fun getDefaultLoadingView(parent: FrameLayout): View = TextView(context).apply { text = "loading" }
    override fun getDefaultOtherView(parent: FrameLayout): View = TextView(context).apply { text = "other" }
}

@RunWith(RobolectricTestRunner::class)
class DataFlowTest {

    @Test
    fun viewModelCachesModelsAndLiveDataAndClearsThemWithTheirCalls() {
        // A real provider with NewInstanceFactory, so ChildViewModel must keep a no-argument
        // constructor.
        val vm = ViewModelProvider(ViewModelStore(), ViewModelProvider.NewInstanceFactory())[ChildViewModel::class.java]
        // Fills the inherited @InjectModel field; the asserts below show that getModel and
        // createModel return that cached instance, not a new one.
        vm.autoCreateModel()
        assertSame(vm.repository, vm.getModel<CountModel>())
        assertSame(vm.repository, vm.createModel(CountModel::class.java))
        assertSame(vm.values, vm.getLiveData<String>("values"))
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("late").setBodyDelay(5, TimeUnit.SECONDS))
            // cancelOnDestroy is called in the repository's scope, which ties the call to that
            // repository's lifetime.
            val call = with(vm.repository) { OkHttpClient().newCall(Request.Builder().url(server.url("/")).build()).cancelOnDestroy() }
            // Per the asserts, clearing cancels the tied call, runs the repository's onCleared and
            // empties modelList.
            vm.clear()
            assertTrue(call.isCanceled())
        }
        assertTrue(vm.repository.cleared)
        assertTrue(vm.modelList.isEmpty())
    }

    @Test
    fun runInCoroutineScopeGoesToSuccessOrErrorAndSkipsWhenAlreadySuccess() {
        val vm = InjectingViewModel()
        val seen = mutableListOf<Int>()
        // Records every status the LiveData emits, in order.
        vm.values.observeForever { seen += it.status }
        with(vm) { values.runInCoroutineScope { "ok" } }
        idle()
        assertEquals(listOf(StatusData.Running, StatusData.Success), seen)
        assertEquals("ok", vm.values.data)
        var ran = false
        // values already holds Success, so a run without runIfSuccess skips its block entirely and
        // ran stays false.
        with(vm) { values.runInCoroutineScope { ran = true; "again" } }
        assertFalse(ran)
        // runIfSuccess forces a run; the 10 second delay keeps the job pending, so the cancel
        // below hits it mid-run.
        val late = with(vm) { values.runInCoroutineScope(runIfSuccess = true) { kotlinx.coroutines.delay(10_000); "late" } }!!
        idle()
        late.cancel()
        idle()
        // Cancelling a run must not leave the LiveData in Error.
        assertFalse(vm.values.isError())
        val errors = mutableListOf<Throwable>()
        val nullable = vm.getLiveData<String?>("nullable")
        // A null result becomes a NullResultException handed to errorCall; isToastError = false
        // keeps it from being toasted.
        with(vm) { nullable.runInCoroutineScope(isToastError = false, errorCall = { errors += it; null }) { null } }
        idle()
        assertTrue(nullable.isError())
        assertTrue(errors.single() is NullResultException)
        // With the toast left on, the thrown exception's message becomes the toast text.
        with(vm) { values.runInCoroutineScope(runIfSuccess = true) { throw IllegalStateException("bad") } }
        idle()
        assertEquals("bad", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun statusDataTransitionsKeepDataAndCode() {
        val status = StatusData<String>()
        // success stores the data, code and message; running and error then change only the status
        // and message. For example, after success("a", 200, "ok") and error("failed"), data stays
        // "a" and code stays 200.
        status.success("a", 200, "ok")
        status.running()
        assertEquals(StatusData.Running to "a", status.status to status.data)
        status.error("failed")
        assertEquals(Triple(StatusData.Error, "a", 200), Triple(status.status, status.data, status.code))
        assertEquals("failed", status.message)
    }

    @Test
    fun safeSetValueWorksFromAnyThreadAndRunWithStatusReportsErrors() {
        val live = MutableLiveData<String>()
        // setValue from a background thread; safeSetValue gets the value through, and idle()
        // delivers it before the read.
        thread { live.safeSetValue("bg") }.join()
        idle()
        assertEquals("bg", live.value)
        val status = createStatusLiveData<Int>()
        // No idle() follows, so runWithStatus finishes its block and sets Success before
        // returning.
        status.runWithStatus { 3 }
        assertTrue(status.isSuccess())
        // held is the published StatusData; after running() on another thread it still reports
        // Success, so that call does not change the object already handed out.
        val held = status.value!!
        thread { status.running() }.join()
        assertEquals(StatusData.Success, held.status)
        idle()
        status.runWithStatus(isToastError = false) { throw IllegalArgumentException("no") }
        assertTrue(status.isError())
        assertEquals("no", status.value!!.message)
    }

    @Test
    fun switchViewObserverShowsLoadingContentAndOtherViews() {
        val switchView = TestSwitchView(app)
        val content = TextView(app)
        // Registers the content view so the switch view can toggle its visibility between states.
        switchView.replaceContentView(content)
        val live = createStatusLiveData<String>()
        val successes = mutableListOf<String?>()
        // The first lambda supplies the switch view; the second, per the asserts, receives only
        // successful values.
        val wrap = live.wrapWithSwitchViewObserver({ switchView }) { successes += it?.data }
        wrap.observeForever()
        live.value = StatusData<String>().apply { running() }
        // Running shows the loading view and disables the child view.
        assertEquals(View.VISIBLE, switchView.loadingView!!.visibility)
        assertFalse(switchView.isEnableChildView)
        live.value = StatusData<String>().apply { success("done") }
        // Success hides loading with INVISIBLE, not GONE, and shows the content.
        assertEquals(View.INVISIBLE, switchView.loadingView!!.visibility)
        assertEquals(View.VISIBLE, content.visibility)
        assertEquals(listOf<String?>("done"), successes)
        // Error shows the other view and hides the content.
        live.value = StatusData<String>().apply { error("x") }
        assertEquals(View.VISIBLE, switchView.otherView!!.visibility)
        assertEquals(View.INVISIBLE, content.visibility)
        wrap.removeObserve()
        assertFalse(live.hasObservers())
    }

    @Test
    fun createViewBindingBuildsTheBindingByReflection() {
        // The binding is built from the class alone by reflection; the Any() receiver only
        // supplies a call target.
        val binding = Any().createViewBinding<ItemNameBinding>(android.view.LayoutInflater.from(app), ItemNameBinding::class.java)
        assertTrue(binding!!.root is TextView)
    }

    @Test
    fun pageHelperKeepsPagesByIndexAndRefreshesAnAdapter() {
        val live = createStatusLiveData<PageHelper<String, Any>>()
        // Creates the helper inside the LiveData with page 1 holding "a" and "b".
        val helper = live.updatePageHelper<String, Any, PageHelper<String, Any>>(1, listOf("a", "b"), true, true)
        // After page 2 is added, the helper reports page 2 as current, with no next page and a
        // previous page, and currentPageList holds only that page's items.
        helper.updatePageValue(2, listOf("c"), false, false)
        assertEquals(2, helper.currentPageIndex)
        assertFalse(helper.hasNextPage)
        assertTrue(helper.hasPrePage)
        assertEquals(listOf("c"), helper.currentPageList)
        val adapter = mvvmRcvAdapter<String, NameHolder>(NameHolder::class.java)
        // Pages are flattened in index order, so the adapter gets a, b, c.
        adapter.refreshPageHelper(helper)
        assertEquals(listOf("a", "b", "c"), adapter.currentList)
        // A removed index reads back as null rather than an empty list.
        helper.removePage(1)
        assertNull(helper.getPageList(1))
        helper.clearPageValue()
        adapter.refreshPageHelper(helper)
        assertTrue(adapter.currentList.isEmpty())
    }

    @Test
    fun lifecycleObserverForwardsEachEventAndClicksAreDebounced() {
        val events = mutableListOf<String>()
        // A minimal owner lets the test set lifecycle states by hand.
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this)
            override fun getLifecycle(): Lifecycle = registry
        }
        owner.registry.addObserver(object : ILifecycleObserver {
            override fun onCreate() { events += "create" }
            override fun onStart() { events += "start" }
            override fun onResume() { events += "resume" }
            override fun onPause() { events += "pause" }
            override fun onStop() { events += "stop" }
            override fun onDestroy() { events += "destroy" }
        })
        // LifecycleRegistry dispatches every skipped event in order: create, start and resume on
        // the way up, then pause, stop and destroy on the way down.
        owner.registry.currentState = Lifecycle.State.RESUMED
        owner.registry.currentState = Lifecycle.State.DESTROYED
        assertEquals(listOf("create", "start", "resume", "pause", "stop", "destroy"), events)
        var clicks = 0
        val view = View(app)
        // With a 1000 ms window, the two immediate clicks below count once.
        view.setOnClickListener(SingleClickListener(1000) { clicks++ })
        // Reset first so clicks from earlier tests cannot swallow the first click here.
        resetClickDebounce()
        view.performClick()
        view.performClick()
        assertEquals(1, clicks)
    }
}
