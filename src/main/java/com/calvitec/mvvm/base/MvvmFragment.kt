/*
 * Base fragment that mirrors the activity setup but is bound to the view lifecycle. onCreate
 * enables the options menu, builds the result helpers and processes ViewModel annotations.
 * onViewCreated registers the back-press callback and LiveData observers against
 * viewLifecycleOwner, attaches click listeners, then calls initUi and initData. onDestroyView
 * detaches the recorded observers and the back-press callback, so the registration in
 * onViewCreated can repeat each time the view is recreated. A separate flag fires onFirstVisible
 * once, on the first onResume.
 */
package com.calvitec.mvvm.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import com.calvitec.delegate.unsafeLazy
import com.calvitec.mvvm.base.helper.BaseMvvmInterface
import com.calvitec.mvvm.base.helper.annotation.dealViewModelAnnotation
import com.calvitec.mvvm.base.helper.defaultMvvmCreateView
import com.calvitec.mvvm.base.livedata.LiveDataWrap
import com.calvitec.mvvm.base.livedata.getAppCompatActivity
import com.calvitec.mvvm.base.livedata.observeForever
import com.calvitec.mvvm.base.livedata.observer
import com.calvitec.mvvm.base.livedata.removeObserver
import com.calvitec.mvvm.utils.result_contract.NavigateForResultHelper
import com.calvitec.mvvm.utils.result_contract.PermissionForResultHelper

abstract class MvvmFragment : Fragment(), BaseMvvmInterface {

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
     * Set to true in the first onResume and never reset, so it stays true across later view
     * recreations of the same instance.
     */
    var isRunFirstVisible = false
        private set

    /**
     * onBackPressed() is evaluated once per fragment instance. The same callback object is added
     * in every onViewCreated and removed in onDestroyView, and a null result means no back
     * handling is registered.
     */
    private val onBackPressedCallback: OnBackPressedCallback? by unsafeLazy {
        onBackPressed()
    }

    /**
     * 返回键监听
     */
    open fun onBackPressed(): OnBackPressedCallback? = null

    /**
     * 创建一个返回键监听对象
     */
    fun backPressed(listener: () -> Unit): OnBackPressedCallback =
        object : OnBackPressedCallback(true) {
            // The callback is created enabled, so once it is added to the dispatcher, back presses
            // go to listener instead of the default handling.
            override fun handleOnBackPressed() {
                listener.invoke()
            }
        }

    private val observerLiveDatas = mutableListOf<LiveDataWrap>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        navigateForResultHelper
        permissionForResultHelper
        // 处理注解中的ViewModel
        dealViewModelAnnotation()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return defaultMvvmCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 接收返回事件
        onBackPressedCallback?.let { onBackPressed ->
            getAppCompatActivity()?.onBackPressedDispatcher?.addCallback(
                viewLifecycleOwner,
                onBackPressed
            )
        }
        // 监听LiveData的数据变化
        getObserverLiveData()?.let { data ->
            // 关联Fragment的视图生命周期
            data.observer(viewLifecycleOwner)
            observerLiveDatas.addAll(data)
        }
        // 监听LiveData的数据变化，不销毁
        getObserverLiveDataForever()?.let { data ->
            data.observeForever()
            observerLiveDatas.addAll(data)
        }
        // 设置点击监听
        getClickView()?.let { views ->
            for (view in views) {
                // Unlike MvvmActivity, click views are collected before initUi runs, so they must
                // already exist in the inflated view; null entries are skipped.
                view ?: continue
                view.setOnClickListener(this)
            }
        }
        // 初始化UI
        initUi(savedInstanceState)
        // 初始化数据
        initData()
    }

    /**
     * Fragment的标题依赖于Activity
     */
    open val title: CharSequence?
        get() = activity?.title

    open fun setTitle(text: CharSequence) {
        activity?.title = text
    }

    open fun setTitle(text: Int) {
        activity?.setTitle(text)
    }

    override fun onResume() {
        super.onResume()
        // 第一次可见
        if (!isRunFirstVisible) {
            isRunFirstVisible = true
            onFirstVisible()
        }
    }

    /**
     * fragment第一次显示用户面前
     */
    open fun onFirstVisible() {

    }

    /**
     * 解除LiveData的数据监听
     */
    override fun onDestroyView() {
        super.onDestroyView()
        observerLiveDatas.removeObserver()
        onBackPressedCallback?.remove()
    }
}
