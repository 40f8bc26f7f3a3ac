package com.calvitec.mvvm

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.calvitec.mvvm.base.helper.OnSingleClickListener
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** A plain app activity (Material theme) that hosts the views under test in [root]. */
class TestActivity : AppCompatActivity() {
    lateinit var root: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = FrameLayout(this)
        setContentView(root)
    }
}

fun startTestActivity(): TestActivity = Robolectric.buildActivity(TestActivity::class.java).setup().get()

/** Adds [view] to a started activity, then measures and lays it out at the given size. */
fun <V : View> hostView(view: V, width: Int = 1080, height: Int = 1920): V {
    startTestActivity().root.addView(view, FrameLayout.LayoutParams(width, height))
    layoutView(view, width, height)
    return view
}

fun layoutView(view: View, width: Int = 1080, height: Int = 1920) {
    view.measure(
        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
    )
    view.layout(0, 0, width, height)
}

fun idle(millis: Long = 0) {
    if (millis > 0) ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS) else ShadowLooper.idleMainLooper()
}

/** Lets the next debounced click through, whatever clicked last. */
fun resetClickDebounce() {
    OnSingleClickListener.lastClickTime = 0
}

/** FileProvider keeps its roots per authority for the process; each Robolectric test has new dirs. */
fun clearFileProviderCache() {
    androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        .let { (it.get(null) as MutableMap<*, *>).clear() }
}

/** Runs the main looper until [condition] holds, for at most about [maxMillis] of real time. */
fun waitUntil(maxMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + maxMillis
    while (System.currentTimeMillis() < end) {
        idle()
        if (condition()) return
        Thread.sleep(10)
    }
}

/** A vertical list of [count] rows of [rowHeight] px. */
fun scrollableList(context: android.content.Context, count: Int = 20, rowHeight: Int = 300) =
    androidx.recyclerview.widget.RecyclerView(context).apply {
        layoutManager = androidx.recyclerview.widget.LinearLayoutManager(context)
        adapter = object : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(p: ViewGroup, viewType: Int) =
                object : androidx.recyclerview.widget.RecyclerView.ViewHolder(View(p.context).apply { layoutParams = ViewGroup.LayoutParams(-1, rowHeight) }) {}
            override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {}
            override fun getItemCount() = count
        }
    }
