/*
 * Defines the hooks a screen implements to build its root view and to list the views and LiveData
 * it wires up, and inherits debounced click handling. defaultMvvmCreateView calls the three
 * creation hooks in order: beforeMvvmCreateView may supply a wrapper ViewGroup, onMvvmCreateView
 * returns a layout id, View or ViewBinding, and afterMvvmCreateView picks the final result.
 */
package com.calvitec.mvvm.base.helper

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.calvitec.mvvm.base.livedata.LiveDataWrap

/**
 * 基础 mvvm接口
 */
@Suppress("KotlinConstantConditions")
interface BaseMvvmInterface : OnSingleClickListener {

    /**
     * 这个方法先于[onMvvmCreateView]调用
     */
    fun beforeMvvmCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): ViewGroup? {
        // Returning null keeps the caller's container as the parent for the created content.
        return null
    }

    /**
     * 返回布局id、View或ViewBinding
     */
    fun onMvvmCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): Any?

    /**
     * 这个方法会在[onMvvmCreateView]后调用，允许修改最终返回的布局或者做一些其他操作
     */
    fun afterMvvmCreateView(
        inflater: LayoutInflater,
        beforeView: ViewGroup?,
        createView: Any?,
        savedInstanceState: Bundle?
    ): Any? {
        // By default a wrapper from the before step wins, so the created content is returned only
        // when no wrapper was given.
        return beforeView ?: createView
    }

    /**
     * 初始化ui
     */
    fun initUi(savedInstanceState: Bundle?)

    /**
     * 初始化数据
     */
    fun initData()

    /**
     * 需要设置点击监听的view们
     */
    fun getClickView(): List<View>?

    /**
     * 观察的liveData
     */
    fun getObserverLiveData(): List<LiveDataWrap>? {
        return null
    }

    /**
     * 永久观察的liveData
     */
    fun getObserverLiveDataForever(): List<LiveDataWrap>? {
        return null
    }


}
