package com.calvitec.mvvm.base.livedata

import androidx.lifecycle.MutableLiveData

interface LiveDataRunnable {
    /**
     * 真实运行代码块
     * @param data         状态LiveData对象，可为null
     * @param isToastError 出错时是否弹出提示
     * @param errorCall 异常回调，真实运行代码块异常后回调通知，若返回非null则替代默认错误处理展示内容
     * @param run       真实运行代码块
     */
    suspend operator fun <Bean> invoke(
        data: MutableLiveData<StatusData<Bean?>>?,
        isToastError: Boolean = true,
        errorCall: ((Throwable) -> Bean?)? = null,
        run: suspend () -> Bean?
    )
}
