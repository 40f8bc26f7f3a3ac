package com.calvitec.mvvm.utils.local

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Follows the whole app (ProcessLifecycleOwner) going to the background and coming back.
 */
object AppBackgroundRun : DefaultLifecycleObserver {

    /** True while some activity of the app is started. */
    var isForeground: Boolean = false
        private set

    override fun onStart(owner: LifecycleOwner) {
        isForeground = true
    }

    override fun onStop(owner: LifecycleOwner) {
        isForeground = false
    }
}
