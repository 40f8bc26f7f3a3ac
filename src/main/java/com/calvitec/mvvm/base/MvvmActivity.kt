/*
 * Base activity that runs a fixed startup sequence for BaseMvvmInterface subclasses. onCreate
 * builds the result helpers and processes ViewModel annotations. It then registers the LiveData
 * lists the subclass returns, sets the content view, calls initUi, attaches click listeners and
 * finally calls initData. Every LiveData it registers is kept in one list, and all of them are
 * unregistered together in onDestroy. Resource access and base-context attachment are intercepted
 * to apply screen density adaptation and a per-activity language tag.
 */
package com.calvitec.mvvm.base

import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.calvitec.delegate.unsafeLazy
import com.calvitec.mvvm.MvvmConf
import com.calvitec.mvvm.base.helper.BaseMvvmInterface
import com.calvitec.mvvm.base.helper.annotation.dealViewModelAnnotation
import com.calvitec.mvvm.base.helper.defaultMvvmCreateView
import com.calvitec.mvvm.base.livedata.LiveDataWrap
import com.calvitec.mvvm.base.livedata.observeForever
import com.calvitec.mvvm.base.livedata.observer
import com.calvitec.mvvm.base.livedata.removeObserver
import com.calvitec.mvvm.utils.local.updateLocal
import com.calvitec.mvvm.utils.`object`.ScreenAdaptationObj
import com.calvitec.mvvm.utils.result_contract.NavigateForResultHelper
import com.calvitec.mvvm.utils.result_contract.PermissionForResultHelper

abstract class MvvmActivity : AppCompatActivity(), BaseMvvmInterface {

    /**
     * When false, onScreenAdaptation passes false to ScreenAdaptationObj even if MvvmConf enables
     * adaptation globally.
     */
    open val isNeedScreenAdaptation: Boolean
        get() = true

    // 配置国际化
    open val languageTag: String?
        get() = null

    /**
     * Activity-Result
     */
    val navigateForResultHelper
            by unsafeLazy { NavigateForResultHelper(this) }

    /**
     * Permission-Result
     */
    val permissionForResultHelper
            by unsafeLazy { PermissionForResultHelper(this) }

    /**
     * Holds both lifecycle-bound and forever observers, so onDestroy can detach all of them in one
     * call.
     */
    private val observerLiveDatas = mutableListOf<LiveDataWrap>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reading these delegated properties forces both helpers to be built during onCreate
        // instead of on first use.
        navigateForResultHelper
        permissionForResultHelper
        // 处理注解中的ViewModel
        dealViewModelAnnotation()
        // 监听LiveData的数据变化
        getObserverLiveData()?.let { data ->
            data.observer(this)
            observerLiveDatas.addAll(data)
        }
        // 监听LiveData的数据变化，不销毁
        getObserverLiveDataForever()?.let { data ->
            data.observeForever()
            observerLiveDatas.addAll(data)
        }
        val parentView = findViewById<ViewGroup?>(android.R.id.content)
        defaultMvvmCreateView(layoutInflater, parentView, savedInstanceState)?.let {
            setContentView(it)
        }
        // initUi runs after setContentView, so it can look up views. getClickView is read only
        // after initUi, so views assigned there can be returned, and null entries are skipped.
        initUi(savedInstanceState)
        getClickView()?.let { views ->
            for (view in views) {
                view ?: continue
                view.setOnClickListener(this)
            }
        }
        initData()
    }

    /**
     * 兼容屏幕方向的问题
     */
    override fun setRequestedOrientation(requestedOrientation: Int) {
        try {
            super.setRequestedOrientation(requestedOrientation)
        } catch (e: Throwable) {
            if (MvvmConf.isDebug)
                e.printStackTrace()
        }
    }

    /**
     * Every call reapplies onScreenAdaptation to the returned Resources, so an override of that
     * method runs on each resource access.
     */
    override fun getResources(): Resources {
        return super.getResources().also {
            onScreenAdaptation(it)
        }
    }

    open fun onScreenAdaptation(resources: Resources) {
        // 自定义屏幕适配设置
        val isNeedScreenAdaptation = MvvmConf.enableScreenAdaptation && isNeedScreenAdaptation
        ScreenAdaptationObj.setCustomDensity(resources, isNeedScreenAdaptation)
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase?.updateLocal(languageTag))
    }

    /**
     * 解除LiveData的数据监听
     */
    override fun onDestroy() {
        observerLiveDatas.removeObserver()
        super.onDestroy()
    }
}
