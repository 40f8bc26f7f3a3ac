package com.calvitec.mvvm.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.calvitec.mvvm.setScreenAdaptation

/**
 * Keeps the app's live activities in the order they were created (the top one last), and adapts
 * the screen of the activities that are not MvvmActivity.
 */
class MvvmActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {

    companion object {
        internal val _activityList: MutableList<Activity> = mutableListOf()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        _activityList.add(activity)
        setScreenAdaptation(activity)
    }

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        _activityList.remove(activity)
    }
}
