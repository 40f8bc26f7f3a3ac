/*
 * Builds the popup's content just before each show and tears down its LiveData observers on
 * dismiss. onPreShow sets gravity on a shared FrameLayout layout params, lets subclasses adjust
 * them, wraps the content from defaultMvvmCreateView in a FrameLayout, then registers observers,
 * click listeners, initUi and initData. The context must be an AppCompatActivity.
 */
package com.calvitec.mvvm.base

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.calvitec.mvvm.base.helper.BaseMvvmInterface
import com.calvitec.mvvm.base.helper.ILifecycleObserver
import com.calvitec.mvvm.base.helper.defaultMvvmCreateView
import com.calvitec.mvvm.base.livedata.LiveDataWrap
import com.calvitec.mvvm.base.livedata.observeForever
import com.calvitec.mvvm.base.livedata.removeObserver

abstract class PopupWindowDialog : MvvmPopupWindow(MATCH_PARENT, WRAP_CONTENT), BaseMvvmInterface,
    ILifecycleObserver {
    /**
     * Holds every wrapper that was passed to observeForever, so dismiss can detach them together.
     */
    private val observerLiveDatas: ArrayList<LiveDataWrap> by lazy { arrayListOf<LiveDataWrap>() }
    /**
     * One instance is reused across shows, and onPreShow overwrites its gravity each time.
     */
    private val rootViewLp: FrameLayout.LayoutParams by lazy {
        FrameLayout.LayoutParams(
            MATCH_PARENT,
            WRAP_CONTENT
        )
    }

    /**
     * Throws when the context is not an AppCompatActivity, which breaks both createViewModel and
     * onPreShow.
     */
    val appCompatActivity get() = (getContext() as? AppCompatActivity)
        ?: throw IllegalArgumentException("使用这个PopupWindow必须需要一个activity")

    inline fun <reified T : ViewModel> createViewModel(): T {
        // Scoped to the activity, so other users of the same activity get the same ViewModel.
        return ViewModelProvider(appCompatActivity).get(T::class.java)
    }

    private fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val contentView = defaultMvvmCreateView(
            inflater,
            container,
            savedInstanceState
        ) ?: return null
        val rootView = FrameLayout(inflater.context)
        rootView.addView(contentView, rootViewLp)
        return rootView
    }

    private fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        if (view == null) {
            dismiss()
            return
        }
        getObserverLiveData()?.let {
            it.observeForever()
            observerLiveDatas.addAll(it)
        }
        getObserverLiveDataForever()?.let {
            it.observeForever()
            observerLiveDatas.addAll(it)
        }

        getClickView()?.forEach {
            it?.setOnClickListener(this)
        }
        // initUi runs before initData, after the observers and click listeners are in place.
        initUi(savedInstanceState)
        initData()
    }

    open fun show(activity: FragmentActivity?, gravity: Int = Gravity.CENTER, offX: Int = 0, offY: Int = 0) {
        // A null activity returns silently without showing.
        if (activity == null) {
            return
        }
        checkContext(activity)
        showAtLocation(activity.window.decorView, gravity, offX, offY)
    }

    override fun onPreShow(isAsDropDown: Boolean, gravity: Int) {
        rootViewLp.gravity = gravity
        onRootViewLayoutParams(isAsDropDown, rootViewLp)
        val inflater = LayoutInflater.from(appCompatActivity)
        // The content is rebuilt on every show, so earlier views are not reused.
        contentView = onCreateView(inflater, null, null)
        onViewCreated(contentView, null)
        super.onPreShow(isAsDropDown, rootViewLp.gravity)
    }

    protected open fun onRootViewLayoutParams(
        isAsDropDown: Boolean,
        lp: FrameLayout.LayoutParams
    ) {}

    override fun dismiss() {
        observerLiveDatas.removeObserver()
        super.dismiss()
    }
}
