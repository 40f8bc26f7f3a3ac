/*
 * Lets implementers override parameterless lifecycle callbacks: each owner-taking
 * DefaultLifecycleObserver event forwards to the matching no-argument method.
 */
package com.calvitec.mvvm.base.helper

import androidx.annotation.Keep
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * 声明周期管理类
 */
@Keep
interface ILifecycleObserver : DefaultLifecycleObserver {
    override fun onCreate(owner: LifecycleOwner) = onCreate()

    override fun onStart(owner: LifecycleOwner) = onStart()

    override fun onResume(owner: LifecycleOwner) = onResume()

    override fun onPause(owner: LifecycleOwner) = onPause()

    override fun onStop(owner: LifecycleOwner) = onStop()

    override fun onDestroy(owner: LifecycleOwner) = onDestroy()
    /**
     * These defaults do nothing, and the LifecycleOwner is not passed on, so implementers needing
     * it must keep their own reference.
     */
    fun onCreate() {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}
}
