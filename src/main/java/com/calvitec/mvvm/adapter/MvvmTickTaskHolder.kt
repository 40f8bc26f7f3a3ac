/*
 * A view holder that runs a repeating TickTask, calling onTick at each interval, tied to a
 * lifecycle and to the holder's window state. startTickTask picks the lifecycle owner in order:
 * the one given, then a Fragment found from bindingParent or itemView, then the hosting
 * FragmentActivity, and finally none. Attaching calls start on the kept task and detaching cancels
 * it but keeps it. Recycling cancels the task and drops it, so a reused holder needs a new
 * startTickTask call.
 */
package com.calvitec.mvvm.adapter

import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.viewbinding.ViewBinding
import com.calvitec.mvvm.utils.activity.findFragment
import com.calvitec.mvvm.utils.activity.getActivity
import com.calvitec.mvvm.utils.thread.TickTask
import kotlinx.coroutines.CoroutineScope

abstract class MvvmTickTaskHolder<DataType: Any, Binding: ViewBinding> :
    MvvmHolder<DataType, Binding> {

    private var tickTask: TickTask? = null

    constructor(binding: Binding) : super(binding)

    constructor(itemView: View) : super(itemView)

    override fun onViewAttachedToWindow() {
        super.onViewAttachedToWindow()
        tickTask?.start()
    }

    override fun onViewDetachedFromWindow() {
        super.onViewDetachedFromWindow()
        tickTask?.cancel()
    }

    override fun onViewRecycled() {
        super.onViewRecycled()
        cancelTickTask()
    }

    /**
     *
     * 开启计时任务
     *
     * 自动停止生命周期： [lifecycleOwner] 或自动绑定生命周期（从 binding 或者  itemView 中查找绑定的 Activity/Fragment）
     *
     * @param time 执行间隔 毫秒
     * @param onThread true: 都子线程，false：都主线程
     * @param lifecycleOwner 绑定生命周期
     */
    fun startTickTask(
        time: Long,
        onThread: Boolean = false,
        lifecycleOwner: LifecycleOwner? = null
    ) {
        // A running task is kept as it is, so a second call with a different interval has no
        // effect.
        if (tickTask?.isRunning() == true) {
            return
        }
        if (lifecycleOwner != null) {
            tickTask = TickTask.startWithLifecycleOwner(
                lifecycleOwner, time, onThread, this::onTick
            )
            return
        }
        // The Fragment lookup runs only once itemView has a parent, and it starts from
        // bindingParent when that is set.
        if (itemView.parent != null) {
            val callView = bindingParent ?: itemView
            callView.findFragment<Fragment>()?.let {
                tickTask = TickTask.startWithLifecycleOwner(it, time, onThread, this::onTick)
                return
            }
        }
        itemView.getActivity<FragmentActivity>()?.let {
            tickTask = TickTask.startWithLifecycleOwner(it, time, onThread, this::onTick)
            return
        }
        // This task has no lifecycle owner, so detach, recycle and cancelTickTask are the holder's
        // ways to cancel it.
        tickTask = TickTask.start(time, onThread, this::onTick)
    }

    /**
     * 取消计时任务
     */
    fun cancelTickTask() {
        // Clearing the field lets a later startTickTask build a new task instead of finding the
        // cancelled one.
        tickTask?.cancel(); tickTask = null
    }

    abstract suspend fun onTick(scope: CoroutineScope)
}
