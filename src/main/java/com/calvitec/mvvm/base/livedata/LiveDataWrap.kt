/*
 * Pairs LiveData sources with observers so a screen can attach, detach and re-attach a whole list
 * of them at once. Each wrapper stores the observer returned by the registering helper, whether
 * lifecycle-bound or forever, so removeObserve unregisters exactly those and clears the record.
 * The list helpers pass each call on to every wrapper. The switch-view wrapper maps StatusData
 * states onto a SimpleSwitchView, and the remaining functions create status LiveData and find the
 * hosting AppCompatActivity.
 */
package com.calvitec.mvvm.base.livedata

import android.app.Activity
import android.content.ContextWrapper
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.calvitec.mvvm.base.helper.observeForeverLiveData
import com.calvitec.mvvm.base.helper.observerForeverLiveDataSuccess
import com.calvitec.mvvm.base.helper.observerLiveData
import com.calvitec.mvvm.base.helper.observerLiveDataSuccess
import com.calvitec.mvvm.view.SimpleSwitchView

sealed class LiveDataWrap {

    abstract fun observer(lifecycle: LifecycleOwner)

    abstract fun observeForever()

    abstract fun removeObserve()


    /**
     * Keeps observer as a template and adds each registration it makes to observers, so calling
     * observer or observeForever twice leaves two entries, and removeObserve unregisters both.
     */
    data class WrapLiveData<T>(
        val liveData: LiveData<T>,
        val observer: Observer<T>,
        val observers: MutableList<Observer<T>> = mutableListOf(),
    ) : LiveDataWrap() {

        override fun observer(lifecycle: LifecycleOwner) {
            observers.add(lifecycle.observerLiveData(liveData, observer))
        }

        override fun observeForever() {
            observers.add(liveData.observeForeverLiveData(observer))
        }

        override fun removeObserve() {
            observers.forEach {
                liveData.removeObserver(it)
            }
            observers.clear()
        }
    }


    /**
     * Uses the same bookkeeping as WrapLiveData, but the stored entries are StatusData observers
     * that the success helpers build from the plain (T) -> Unit callback.
     */
    data class WrapOnlySuccessLiveData<T>(
        val liveData: LiveData<StatusData<T>>,
        val observer: (T) -> Unit,
        val observers: MutableList<Observer<StatusData<T>>> = mutableListOf(),
    ) : LiveDataWrap() {

        override fun observer(lifecycle: LifecycleOwner) {
            observers.add(lifecycle.observerLiveDataSuccess(liveData, observer))
        }

        override fun observeForever() {
            observers.add(liveData.observerForeverLiveDataSuccess(observer))
        }

        override fun removeObserve() {
            observers.forEach {
                liveData.removeObserver(it)
            }
            observers.clear()
        }

    }
}

val AppCompatActivity.appCompatActivity: AppCompatActivity
    get() {
        return this
    }

/**
 * Tries the fragment's activity first, then its context, and returns null when neither resolves to
 * an AppCompatActivity, as before the fragment is attached.
 */
val Fragment.appCompatActivity: AppCompatActivity?
    get() {
        if (activity is AppCompatActivity) {
            return activity as AppCompatActivity
        }

        // A wrapped context (e.g. a themed wrapper) holds the activity as its base context
        if (context is ContextWrapper && context !is Activity) {
            return (context as? ContextWrapper)?.baseContext as? AppCompatActivity
        }

        return context as? AppCompatActivity
    }

fun <T> createStatusLiveData(): MutableLiveData<StatusData<T>> {
    return MutableLiveData<StatusData<T>>()
}

fun <T> createStatusListLiveData(): MutableLiveData<StatusData<List<T>>> {
    return MutableLiveData<StatusData<List<T>>>()
}

fun <T> createStatusMediatorLiveData(): MediatorLiveData<StatusData<T>> {
    return MediatorLiveData<StatusData<T>>()
}

fun <T> createStatusListMediatorLiveData(): MediatorLiveData<StatusData<List<T>>> {
    return MediatorLiveData<StatusData<List<T>>>()
}

fun List<LiveDataWrap>?.observer(lifecycle: LifecycleOwner) {
    this?.forEach { it.observer(lifecycle) }
}

fun List<LiveDataWrap>?.observeForever() {
    this?.forEach { it.observeForever() }
}

/**
 * Unlike the read-only List helpers, this also empties the list, so wrappers must be added again
 * before a later observer call has anything to attach.
 */
fun MutableList<LiveDataWrap>?.removeObserver() {
    this?.forEach { it.removeObserve() }
    this?.clear()
}


fun <T> LiveData<T>.wrapObserver(observer: Observer<T>): LiveDataWrap {
    return LiveDataWrap.WrapLiveData<T>(this, observer)
}

fun <T> LiveData<StatusData<T>>.wrapSuccessObserver(observer: (T?) -> Unit): LiveDataWrap {
    return LiveDataWrap.WrapOnlySuccessLiveData<T>(this, observer)
}

fun <T> LiveData<StatusData<T>>.wrapWithSwitchViewObserver(
    onGetSwitchView: (() -> SimpleSwitchView?)? = null,
    onGetOtherInfo: ((StatusData<T>?) -> SimpleSwitchView.OtherInfo?)? = null,
    onGetLoadingInfo: ((StatusData<T>?) -> SimpleSwitchView.LoadingInfo?)? = null,
    onNullCall: ((StatusData<T>?) -> Unit)? = null,
    interceptSuccess: (StatusData<T>?) -> Unit
): LiveDataWrap {
    // Branches on data?.status. Running shows the loading view with onGetLoadingInfo's result or
    // null. Success shows the content view, then passes the data to interceptSuccess. Error shows
    // the other view with onGetOtherInfo's result. Null data or any other status goes only to
    // onNullCall. onGetSwitchView is called again for each event, and a null view skips only the
    // view calls.
    return LiveDataWrap.WrapLiveData<StatusData<T>>(this, Observer { data ->
        when (data?.status) {
            StatusData.Running -> {
                onGetLoadingInfo?.invoke(data).let {
                    when {
                        it == null -> onGetSwitchView?.invoke()?.showLoadingView(null)
                        else -> onGetSwitchView?.invoke()?.showLoadingView(it)
                    }
                }
            }

            StatusData.Success -> {
                onGetSwitchView?.invoke()?.showContentView(null)
                interceptSuccess.invoke(data)
            }

            StatusData.Error -> {
                onGetOtherInfo?.invoke(data).let {
                    when {
                        it == null -> onGetSwitchView?.invoke()?.showOtherView(it)
                        else -> onGetSwitchView?.invoke()?.showOtherView(it)
                    }
                }
            }

            else -> {
                onNullCall?.invoke(data)
            }
        }
    })
}

/**
 * The JvmName keeps this function apart from the JVM getter generated for the
 * Fragment.appCompatActivity property, which has the same signature; a null fragment yields null.
 */
@JvmName("findAppCompatActivity")
fun Fragment?.getAppCompatActivity(): AppCompatActivity? = this?.appCompatActivity
