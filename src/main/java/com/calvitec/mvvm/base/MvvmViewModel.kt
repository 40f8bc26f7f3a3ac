/*
 * A base ViewModel that caches one model instance per class and one status LiveData per string
 * key. It launches coroutines in viewModelScope whose results a LiveDataRunnable writes into those
 * LiveData. When the ViewModel is cleared, it notifies every cached model and then empties the
 * cache.
 */
package com.calvitec.mvvm.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calvitec.mvvm.base.livedata.DefaultLiveDataRunnable
import com.calvitec.mvvm.base.livedata.LiveDataRunnable
import com.calvitec.mvvm.base.livedata.StatusData
import com.calvitec.mvvm.base.livedata.createStatusLiveData
import com.calvitec.mvvm.base.livedata.isSuccess
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

open class MvvmViewModel : ViewModel() {
    /**
     * Public because the inline reified getModel reads it at call sites.
     */
    val modelList = mutableListOf<MvvmModel>()
    private val liveDatas by lazy { hashMapOf<String, MutableLiveData<*>>() }

    /**
     * 取已缓存的T类型Model，没有则创建并缓存
     */
    @Suppress("UNCHECKED_CAST")
    inline fun <reified T : MvvmModel> getModel(): T =
        modelList.firstOrNull { it is T } as T? ?: T::class.java.newInstance()
            .apply { modelList.add(this) }

    /**
     * Matches on simple class name, so same-named classes in different packages share one cached
     * instance; a class that is not an MvvmModel fails the cast after being instantiated.
     */
    fun createModel(cls: Class<*>): Any = modelList.firstOrNull {
        it.javaClass.simpleName == cls.simpleName
    } ?: cls.newInstance().apply { modelList.add(this as MvvmModel) }

    /**
     * @param call 在协程中执行的内容，交由resultCall处理
     * @param runIfSuccess LiveData已成功时是否仍执行
     * @param errorCall 错误回调
     * @param resultCall 结果回调 默认使用DefaultLiveDataRunnable
     */
    fun <T> MutableLiveData<StatusData<T>>.runInCoroutineScope(
        context: CoroutineContext = Dispatchers.Main,
        start: CoroutineStart = CoroutineStart.DEFAULT,
        resultCall: LiveDataRunnable = DefaultLiveDataRunnable,
        isToastError: Boolean = true,
        runIfSuccess: Boolean = false,
        errorCall: ((Throwable) -> T)? = null,
        call: suspend CoroutineScope.() -> Any?
    ): Job? = if (runIfSuccess || !isSuccess()) {
        // Reached only if runIfSuccess is true or the LiveData is not yet successful; otherwise
        // call never runs and null is returned.
        viewModelScope.launch(context, start) {
            @Suppress("UNCHECKED_CAST")
            resultCall.invoke(this@runInCoroutineScope as MutableLiveData<StatusData<T?>>, isToastError, errorCall) {
                // The cast is unchecked, so a wrong result type only fails where the value is
                // later read as T.
                call() as T?
            }
        }
    } else null

    @Suppress("UNCHECKED_CAST")
    fun <T> getLiveData(key: String): MutableLiveData<StatusData<T>> =
        liveDatas[key]?.let { it as MutableLiveData<StatusData<T>> }
            ?: createStatusLiveData<T>().also {
                // Later calls with the same key get this object cast to whatever T they ask for.
                liveDatas[key] = it
            }


    override fun onCleared() {
        // Models are told first, before the list is emptied and the base class is cleared.
        modelList.forEach { it.onCleared() }
        modelList.clear()
        super.onCleared()
    }
}
