/*
 * Robolectric tests for shortcuts, installed-app lookup, keyed LiveData, background task helpers,
 * thread pools, pager adapters and two programs with a main entry point. Work that leaves the main
 * thread is awaited with latches or waitUntil. Main-looper work is advanced with idle, which also
 * moves Robolectric's clock for the timed loop and tick tasks.
 */
package com.calvitec.mvvm.utils

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ShortcutManager
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.calvitec.mvvm.R
import com.calvitec.mvvm.TestActivity
import com.calvitec.mvvm.app
import com.calvitec.mvvm.idle
import com.calvitec.mvvm.waitUntil
import com.calvitec.mvvm.layoutView
import com.calvitec.mvvm.utils.shortcut.ShortcutBean
import com.calvitec.mvvm.utils.shortcut.getAllInstallAppInfo
import com.calvitec.mvvm.utils.shortcut.isAppInstalled
import com.calvitec.mvvm.utils.shortcut.removeShortcuts
import com.calvitec.mvvm.utils.shortcut.setShortsCuts
import com.calvitec.mvvm.utils.shortcut.updateShortcuts
import com.calvitec.mvvm.utils.task.TaskMapLiveData
import com.calvitec.mvvm.utils.thread.AsyncThread
import com.calvitec.mvvm.utils.thread.LoopTask
import com.calvitec.mvvm.utils.thread.ThreadUtil
import com.calvitec.mvvm.utils.thread.TickTask
import com.calvitec.mvvm.utils.view_page.simplePagerAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * The pager factories return this fragment; it is a public top-level class with a no-argument
 * constructor so FragmentManager can re-create it.
 */
class PageFragment : Fragment()

@RunWith(RobolectricTestRunner::class)
class TasksTest {

    @Test
    fun shortcutsAreSetUpdatedAndRemovedCappedAtTheLaunchersMaximum() {
        val manager = app.getSystemService(ShortcutManager::class.java)!!
        // With a maximum of two per activity, only the first two of the three beans become dynamic
        // shortcuts.
        shadowOf(manager).setMaxShortcutCountPerActivity(2)
        val beans = (1..3).map { ShortcutBean("s$it", TestActivity::class.java, "short$it", "long$it", "off", R.drawable.scroll_to_top, null) }
        setShortsCuts(beans)
        assertEquals(listOf("s1", "s2"), manager.dynamicShortcuts.map { it.id })
        assertEquals(Intent.ACTION_VIEW, manager.dynamicShortcuts[0].intent!!.action)
        // updateShortcuts matches by id, so a copy with a new title renames s1 in place; removal
        // also goes by id.
        updateShortcuts(listOf(beans[0].copy(shortTitle = "renamed")))
        assertEquals("renamed", manager.dynamicShortcuts.first { it.id == "s1" }.shortLabel)
        removeShortcuts(listOf(beans[0]))
        assertEquals(listOf("s2"), manager.dynamicShortcuts.map { it.id })
    }

    @Test
    fun installedAppsAreListedAndLaunchableOnesCountAsInstalled() {
        val pm = shadowOf(app.packageManager)
        val info = PackageInfo().apply {
            packageName = "com.example.other"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.other"; name = "Other" }
        }
        // The package and a launcher activity that resolves for it are both registered before the
        // installed checks.
        pm.installPackage(info)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.other")
        pm.addResolveInfoForIntent(launcher, android.content.pm.ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.other"; name = "Main" }
        })
        // At least two entries: this test app and the added package.
        assertTrue(getAllInstallAppInfo().size >= 2)
        assertTrue("com.example.other".isAppInstalled())
        assertFalse("com.example.missing".isAppInstalled())
        // A null package name reports not installed instead of throwing.
        assertFalse((null as String?).isAppInstalled())
    }

    @Test
    fun taskMapLiveDataSharesOneLiveDataPerKeyAndUpdatesFromAnyThread() {
        val tasks = TaskMapLiveData<String, Int>()
        val live = tasks.getOrCreateLiveData("a")
        assertTrue(live === tasks.getOrCreateLiveData("a"))
        // updateValue is called from a worker thread; join and idle let the update land before
        // value is read.
        thread { tasks.updateValue("a", 3) }.join()
        idle()
        assertEquals(3, live.value)
        tasks.removeLiveData("a")
        assertNull(tasks.getLiveData("a"))
    }

    @Test
    fun asyncThreadStartsOnceAndReportsProgressAndCompletion() {
        val events = mutableListOf<String>()
        val done = CountDownLatch(1)
        lateinit var task: AsyncThread<Int, Int, Int>
        task = AsyncThread(call = object : AsyncThread.AsyncThreadCall<Int, Int> {
            override fun onStart() { events += "start" }
            override fun onProgressUpdateInIoThread(values: Array<out Int>) { events += "io:${values[0]}" }
            override fun onProgressUpdate(values: Array<out Int>) { events += "progress:${values[0]}" }
            override fun onComplete(result: Int) { events += "complete:$result"; done.countDown() }
        }) { params ->
            task.setProgress(50)
            params.sum()
        }
        task.start(1, 2)
        // A second start on a running task is ignored: the result 3 is 1 + 2, not 5.
        task.start(5)
        waitUntil { done.count == 0L }
        // Progress reaches the I/O-thread callback before the main-thread one, and completion
        // comes last.
        assertEquals(listOf("start", "io:50", "progress:50", "complete:3"), events)
        var cancelled = false
        val blocked = CountDownLatch(1)
        val cancelTask = AsyncThread<Int, Int, Int?>(call = object : AsyncThread.AsyncThreadCall<Int, Int?> {
            override fun onCancelled(result: Int?) { cancelled = true }
        }) { runCatching { blocked.await(2, TimeUnit.SECONDS) }; 0 }
        cancelTask.start()
        cancelTask.cancel(true)
        // Releases the body in case no interrupt arrived, so the task ends either way.
        blocked.countDown()
        waitUntil { cancelled }
        assertTrue(cancelled)
    }

    @Test
    fun loopAndTickTasksRepeatPauseWithTheLifecycleAndCancel() {
        val controller = Robolectric.buildActivity(TestActivity::class.java).setup()
        var loops = 0
        val loop = LoopTask.startWithLifecycleOwner(controller.get(), 100) { loops++ }
        // With a 100 ms period, 250 ms of looper time gives runs at 0, 100 and 200 ms, which is
        // three.
        idle(250)
        assertEquals(3, loops)
        var ticks = 0
        val tick = TickTask.startWithLifecycleOwner(controller.get(), 100) { ticks++ }
        idle(250)
        assertTrue(ticks >= 2)
        // After pause and stop neither task advances over 500 ms and the tick task reports not
        // running; start resumes both.
        controller.pause().stop()
        val pausedLoops = loops
        val pausedTicks = ticks
        idle(500)
        assertEquals(pausedLoops, loops)
        assertEquals(pausedTicks, ticks)
        assertFalse(tick.isRunning())
        controller.start()
        idle(250)
        assertTrue(loops > pausedLoops)
        assertTrue(ticks > pausedTicks)
        loop.cancel()
        // loop was cancelled by hand; tick must stop once its owner is destroyed.
        controller.resume().pause().stop().destroy()
        assertFalse(tick.isRunning())
        val onThread = CountDownLatch(2)
        // onThread = true runs ticks off the main looper, so idle cannot drive them and the test
        // waits in real time for two ticks.
        val worker = TickTask.start(50, onThread = true) { onThread.countDown() }
        assertTrue(onThread.await(5, TimeUnit.SECONDS))
        worker.cancel()
        assertFalse(worker.isRunning())
    }

    @Test
    fun threadUtilRunsOnItsPools() {
        val latch = CountDownLatch(3)
        ThreadUtil.singleThreadRun { latch.countDown() }
        ThreadUtil.muchThreadThreadRun { latch.countDown() }
        val future = ThreadUtil.periodThreadRun(0, 10, TimeUnit.MILLISECONDS) { latch.countDown() }
        assertTrue(latch.await(5, TimeUnit.SECONDS))
        // Cancels the repeating task so it does not keep running after the test.
        future.cancel(true)
    }

    @Test
    fun pagerAdaptersCreateTheirFragmentsFromDataOrPosition() {
        val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        val pager = ViewPager2(activity)
        activity.root.addView(pager)
        val created = mutableListOf<String>()
        val adapter = pager.simplePagerAdapter(activity.supportFragmentManager, activity.lifecycle, listOf("a", "b")) { _, item ->
            created += item
            PageFragment()
        }
        assertEquals(2, adapter.itemCount)
        // ViewPager2 creates its first fragment only after a layout pass, which layoutView and
        // idle provide.
        layoutView(pager, 400, 400)
        idle()
        assertEquals("a", created.first())
        // The legacy pager gets a generated id because fragment pager adapters place their
        // fragments in the container by its id.
        val legacy = androidx.viewpager.widget.ViewPager(activity).apply { id = android.view.View.generateViewId() }
        activity.root.addView(legacy)
        val legacyAdapter = legacy.simplePagerAdapter(3, activity) { PageFragment() }
        assertEquals(3, legacyAdapter.count)
    }

    @Test
    fun theTwoProgramsRunToTheEnd() {
        // Calls the static main of a Kotlin file facade class by reflection, with no arguments.
        fun start(mainClass: String) = Class.forName(mainClass).getMethod("main", Array<String>::class.java).invoke(null, arrayOf<String>())
        start("com.calvitec.mvvm.utils.ChainModelKt")
        val name = "E:\\20200521\\project\\someuser\\LlMusic\\app\\src\\main\\java\\com\\exampleco\\ll\\music\\bean\\netease\\NeteaseTrendPlaylistBean.java"
        val bean = File(name)
        // A small Java class with int, long and String members is written as the script's input;
        // its numeric field and parameter types must come out as String.
        bean.writeText("public class A {\n    private int count;\n    public void set(long id) {}\n    String name;\n}\n")
        try {
            start("com.calvitec.script.BbbKt")
            val text = bean.readText()
            assertTrue(text.contains("private String count;"))
            assertTrue(text.contains("set(String id)"))
            assertTrue(text.contains("String name;"))
        } finally {
            // The input file is deleted even when an assertion fails.
            bean.delete()
        }
    }
}
