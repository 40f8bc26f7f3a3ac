package com.calvitec.mvvm.base.livedata

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.calvitec.mvvm.base.helper.observeForeverLiveData
import com.calvitec.mvvm.base.helper.observerForeverLiveDataSuccess
import com.calvitec.mvvm.base.helper.observerLiveData
import com.calvitec.mvvm.base.helper.observerLiveDataSuccess

sealed class LiveDataWrap {

    abstract fun observer(lifecycle: LifecycleOwner)

    abstract fun observeForever()

    abstract fun removeObserve()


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
