/*
 * Holds shared listener bookkeeping and a periodic tick for download implementations, driven by
 * lifecycle callbacks. onCreate creates the tick task, onStart and onStop pass through to it, and
 * onDestroy ends it and drops every listener. Subclasses implement onTick and notify through
 * listenersForEach.
 */
package com.calvitec.library.download.impl

import androidx.lifecycle.LifecycleOwner

import com.calvitec.library.download.IMvvmDownload
import com.calvitec.mvvm.utils.thread.TickTask

import kotlinx.coroutines.CoroutineScope

abstract class BaseMvvmDownload() : IMvvmDownload {

    private val listeners: MutableList<IMvvmDownload.Listener> = mutableListOf()

    private var tickTask: TickTask? = null

    override fun onCreate() {
        super.onCreate()
        // Passes onTick as the callback, so each tick runs the subclass's suspend onTick with a
        // coroutine scope.
        tickTask = TickTask.start(1000L, true, ::onTick)
    }

    override fun onDestroy() {
        super.onDestroy()
        tickTask?.onDestroy()
        // After destroy, listeners must be added again if the instance is reused.
        listeners.clear()
    }

    override fun onStart() {
        super.onStart()
        tickTask?.onStart()
    }

    override fun onStop() {
        super.onStop()
        tickTask?.onStop()
    }

    override fun addListener(listener: IMvvmDownload.Listener) {
        // Skips a listener that is already registered, so none is notified twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    override fun removeListener(listener: IMvvmDownload.Listener) {
        listeners.remove(listener)
    }

    protected fun listenersForEach(action: (IMvvmDownload.Listener) -> Unit) {
        // Iterates over a copy, so a listener can add or remove listeners during dispatch without
        // breaking the loop.
        listeners.toList().forEach(action)
    }

    /**
     * 一秒一次
     */
    abstract suspend fun onTick(scope: CoroutineScope)

}
