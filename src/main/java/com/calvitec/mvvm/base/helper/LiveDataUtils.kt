/*
 * Extension helpers for getting ViewModels, observing LiveData and building ViewBindings, plus the
 * routine that turns BaseMvvmInterface creation hooks into one View. The success-only observers
 * wrap a callback in an Observer, filter StatusData, and register through the plain observe
 * helpers.
 */
package com.calvitec.mvvm.base.helper

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.viewbinding.ViewBinding
import com.calvitec.mvvm.adapter.createViewBindingInstance
import com.calvitec.mvvm.adapter.getParameterizedType
import com.calvitec.mvvm.base.livedata.StatusData

/**
 * 创建ViewModel对象
 */
@Deprecated("不再推荐这种方式创建viewModel", ReplaceWith("by mvvmViewModel(owner: ViewModelStoreOwner)"))
inline fun <reified T : ViewModel> ViewModelStoreOwner.createViewModel(): T {
    return ViewModelProvider(this).get(T::class.java)
}

/**
 * activity 级别 ViewModel
 */
@Deprecated("不再推荐这种方式创建viewModel", ReplaceWith("by mvvmActivityViewModel()"))
inline fun <reified T : ViewModel> Fragment.createActivityViewModel(): T {
    // Throws NullPointerException when the fragment is not attached to an activity.
    return activity?.let { ViewModelProvider(it).get(T::class.java) }
        ?: throw NullPointerException(
            if (activity == null) {
                "activity is null"
            } else {
                "activity ViewModel not find ${T::class.java.simpleName}"
            }
        )
}

/**
 * fragment 级别 ViewModel
 */
@Deprecated("不再推荐这种方式创建viewModel", ReplaceWith("by mvvmViewModel(owner: ViewModelStoreOwner)"))
inline fun <reified T : ViewModel> Fragment.createParentFragmentViewModel(): T {
    // Throws NullPointerException when this fragment has no parent fragment.
    return parentFragment?.let { ViewModelProvider(it).get(T::class.java) }
        ?: throw NullPointerException(
            if (parentFragment == null) {
                "parentFragment is null"
            } else {
                "parentFragment ViewModel not find ${T::class.java.simpleName}"
            }
        )
}

/**
 * 跟随lifecycle观察[liveData]，返回传入的[observer]
 */
fun <T> LifecycleOwner.observerLiveData(liveData: LiveData<T>, observer: Observer<T>): Observer<T> {
    liveData.observe(this, observer)
    // Returning the observer lets the caller later pass it to removeObserver.
    return observer
}

/**
 * 跟随lifecycle观察[liveData]，仅在状态为成功且数据不为null时回调[call]
 * 注意泛型[T]不能为null
 */
fun <T> LifecycleOwner.observerLiveDataSuccess(
    liveData: LiveData<StatusData<T>>,
    call: (T) -> Unit
): Observer<StatusData<T>> {
    val observer = Observer<StatusData<T>> {
        val data = it?.data
        // Only status 2 with non-null data is forwarded; a null StatusData or null data is
        // dropped, so call never receives null.
        if (it?.status == 2 && data != null) {
            call(data)
        }
    }
    return observerLiveData(liveData, observer)
}

/**
 * 永久观察liveData，返回传入的[observer]
 */
fun <T> LiveData<T>.observeForeverLiveData(observer: Observer<T>): Observer<T> {
    // observeForever ignores lifecycle, so the observer stays registered until removeObserver is
    // called with the returned instance.
    this.observeForever(observer)
    return observer
}

/**
 * 永久观察liveData，仅在状态为成功且数据不为null时回调[call]
 * 注意泛型[T]不能为null
 */
fun <T> LiveData<StatusData<T>>.observerForeverLiveDataSuccess(call: (T) -> Unit): Observer<StatusData<T>> {
    val observer = Observer<StatusData<T>> {
        val data = it?.data
        if (it?.status == 2 && data != null) {
            call(data)
        }
    }
    return this.observeForeverLiveData(observer)
}

/**
 * 创建合适类型的viewBinding对象
 * @param parent 容器，inflater.inflate(layoutResId,[parent],[attach])
 * @param attach 是否添加到[parent]
 * @param position 第几个Type，从0开始
 */
fun <Binding : ViewBinding> Any.createViewBinding(
    inflater: LayoutInflater,
    cls: Class<Binding>? = null,
    parent: ViewGroup? = null,
    attach: Boolean = false,
    position: Int = 0
): Binding? {
    // Without cls, the type is the actualTypeArguments entry at position from the parameterized
    // type found for the receiver's class; a missing type or a non-Class argument yields null.
    val type = cls ?: getParameterizedType(javaClass)?.actualTypeArguments?.get(position)
    // A generic argument of plain ViewBinding yields null, so no binding is created.
    return if (type == ViewBinding::class.java) {
        null
    } else {
        @Suppress("UNCHECKED_CAST")
        (type as? Class<ViewBinding>)?.let { cls ->
            cls.createViewBindingInstance(inflater, parent, attach) as Binding
        }
    }
}


internal fun BaseMvvmInterface.defaultMvvmCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
): View? {
    // The before hook runs first so its ViewGroup can replace container for both onMvvmCreateView
    // and the later inflate.
    val beforeView = beforeMvvmCreateView(inflater, container, savedInstanceState)
    val realContainer = beforeView ?: container
    val createView = onMvvmCreateView(inflater, realContainer, savedInstanceState)
    val after = afterMvvmCreateView(inflater, beforeView, createView, savedInstanceState)
    // An Int is inflated into realContainer without attaching, so it gets that parent's layout
    // params but is not added; a ViewBinding yields its root; any other type throws.
    return when (after) {
        null -> null
        is View -> after
        is Int -> {
            inflater.inflate(after, realContainer, false)
        }
        is ViewBinding -> {
            after.root
        }
        else -> {
            throw IllegalArgumentException("getLayoutResOrView() only return view/LayoutRes")
        }
    }
}
