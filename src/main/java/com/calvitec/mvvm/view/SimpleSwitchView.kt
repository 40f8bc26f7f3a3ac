/*
 * Switches one SwipeRefreshLayout between a content view, a loading view and an "other" view, all
 * held in one inner frame layout. The views come from XML layout attributes, from a single XML
 * child used as content, or from replaceContentView. If none is given for loading or other,
 * getDefaultLoadingView and getDefaultOtherView supply them. initSwitchView runs once: it adds the
 * frame and stacks other, content and loading in that order, with only content visible. The show
 * methods then change visibility, and while loading is shown no child receives touch events.
 */
package com.calvitec.mvvm.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.calvitec.mvvm.R
import com.calvitec.mvvm.utils.activity.invisible
import com.calvitec.mvvm.utils.activity.visible
import com.calvitec.mvvm.widget.BaseFrameLayout

/**
 * 可直接切换"内容、加载、其他"三种Layout的View, 只能包含一个子View, 基于[SwipeRefreshLayout]
 */
abstract class SimpleSwitchView : SwipeRefreshLayout {

    constructor(context: Context) : super(context)

    /**
     * Each layout attribute is inflated with the inner frame as parent for its layout params but
     * is not attached; initSwitchView attaches it later. Swipe refresh stays off unless
     * canSwipeRefresh is true.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        context.obtainStyledAttributes(attrs, R.styleable.SimpleSwitchView).run {
            getResourceId(R.styleable.SimpleSwitchView_contentLayout, -1).let {
                if (it != -1) {
                    _contentView = LayoutInflater.from(context).inflate(it, contentParentView, false)
                }
            }
            getResourceId(R.styleable.SimpleSwitchView_loadingLayout, -1).let {
                if (it != -1) {
                    _loadingView = LayoutInflater.from(context).inflate(it, contentParentView, false)
                }
            }
            getResourceId(R.styleable.SimpleSwitchView_otherLayout, -1).let {
                if (it != -1) {
                    _otherView = LayoutInflater.from(context).inflate(it, contentParentView, false)
                }
            }
            isCanSwipeRefresh = getBoolean(R.styleable.SimpleSwitchView_canSwipeRefresh, false)

            recycle()
        }
    }

    /**
     * Inner frame for all three views; it sends a child's disallow-intercept request to its
     * grandparent, skipping this SwipeRefreshLayout, and uses the default handling when it has no
     * grandparent.
     */
    private val contentParentView by lazy {
        object : BaseFrameLayout(context) {
            /**
             * 阻止SwipeRefreshLayout拦截
             */
            override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
                val parentParent = parent?.parent
                if (parentParent == null) {
                    super.requestDisallowInterceptTouchEvent(disallowIntercept)
                } else {
                    parentParent.requestDisallowInterceptTouchEvent(disallowIntercept)
                }
            }
        }
    }

    /**
     * 为false时子控件不再响应触摸事件, 可用于切换到LoadingView时不响应触摸事件
     */
    var isEnableChildView = true

    /**
     * Backing fields, set by attributes, onFinishInflate, replaceContentView or initSwitchView;
     * they are read-only from outside.
     */
    private var _contentView: View? = null

    private var _loadingView: View? = null

    private var _otherView: View? = null

    val contentView: View?
        get() = _contentView

    val loadingView: View?
        get() = _loadingView

    val otherView: View?
        get() = _otherView

    /**
     * SwipeRefreshLayout adds its own refresh indicator as a child, so one child here means no XML
     * child, and two means one XML child at index 1.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        when (childCount) {
            1 -> {
                initSwitchView()
            }
            2 -> {
                // 第2个子View若不是ContentParentView则作为contentView
                val firstView = getChildAt(1)
                // The second child is already the inner frame if replaceContentView ran
                // initSwitchView earlier, so setup is done.
                if (firstView == contentParentView) {
                    return
                }
                // 赋值给_contentView
                _contentView = firstView
                // The XML child replaces any contentLayout attribute and is moved into the inner
                // frame by initSwitchView.
                removeView(firstView)
                initSwitchView()
            }
            else -> {
                // Any other count throws IllegalArgumentException.
                throw IllegalArgumentException("最多只能有1个子view")
            }
        }
    }


    /**
     * 是否已初始化, [initSwitchView]在[onFinishInflate]和[replaceContentView]中被调用
     */
    private var isInitView = false

    /**
     * Later calls return at once, so the frame is added at most once.
     */
    private fun initSwitchView() {
        if (isInitView) {
            return
        }
        isInitView = true
        // Copies isCanSwipeRefresh onto enabled, as that property's setter does.
        setEnabled(isCanSwipeRefresh)
        addView(contentParentView, getChildLayoutParams())
        // otherView如果子类没有提供且没有在xml中找到合适的ID则使用默认的view
        val otherView = otherView ?: getDefaultOtherView(contentParentView)
        // The other view is hidden and added first, so it sits lowest in the frame.
        hideIfShow(otherView)
        this._otherView = otherView
        // A default view that its factory already attached is not added a second time.
        if (otherView != null && otherView.parent == null) {
            contentParentView.addView(otherView, otherView.layoutParams ?: getChildLayoutParams())
        }
        val content = contentView
        showIfHide(content)
        if (content != null) {
            contentParentView.addView(content)
        }
        // loadingView如果子类没有提供且没有在xml中找到合适的ID则使用默认的view
        val loadingView = loadingView ?: getDefaultLoadingView(contentParentView)
        // The loading view is added last, so it draws over the content when both are visible.
        this._loadingView = loadingView
        hideIfShow(loadingView)
        if (loadingView != null && loadingView.parent == null) {
            contentParentView.addView(
                loadingView,
                loadingView.layoutParams ?: getChildLayoutParams()
            )
        }
    }

    /**
     * Before setup, the view becomes contentView and triggers setup; after setup, the old content
     * is removed and the new view is added as the last child, above loading and other, with its
     * visibility left as it is.
     */
    fun replaceContentView(view: View) {
        // (1) 如果已经initView了, 那么添加和移除
        // (2) 没有initView, 那么直接设置成contentView(覆盖之前的)
        // 总之只有一个contentView
        if (!isInitView) {
            _contentView = view
            initSwitchView()
        } else {
            val oldContentView = contentView
            _contentView = view
            if (oldContentView != null) {
                contentParentView.removeView(oldContentView)
            }
            contentParentView.addView(view)
        }
    }

    /**
     * 获取子view的LayoutParams
     */
    private fun getChildLayoutParams(): FrameLayout.LayoutParams {
        return FrameLayout.LayoutParams(-1, -1)
    }

    /**
     * 加载界面时需要重写该方法自己设置属性
     */
    open fun showContentView(info: ContentInfo?) {
        // Turns child touches back on, hides other and loading and shows content; info is not read
        // here and is there for overrides.
        this.isEnableChildView = true
        hideIfShow(otherView)
        hideIfShow(loadingView)
        showIfHide(contentView)
    }

    /**
     * 加载界面时需要重写该方法自己设置属性
     */
    open fun showOtherView(info: OtherInfo?) {
        // Shows only the other view and lets children receive touches.
        this.isEnableChildView = true
        hideIfShow(contentView)
        hideIfShow(loadingView)
        showIfHide(otherView)
    }

    /**
     * 加载界面时需要重写该方法自己设置属性
     */
    open fun showLoadingView(info: LoadingInfo?) {
        // Content stays visible under the loading view, while children stop receiving touches.
        this.isEnableChildView = false
        hideIfShow(otherView)
        showIfHide(contentView)
        showIfHide(loadingView)
    }

    /**
     * 隐藏一个View, view可为null
     */
    open fun hideIfShow(view: View?) {
        // Uses the invisible() extension, which the comment says accepts null; overrides can
        // change how views are hidden.
        view.invisible()
    }

    /**
     * 显示一个View, view可为null
     */
    open fun showIfHide(view: View?) {
        view.visible()
    }

    /**
     * 如果[isEnableChildView]为false, 则拦截所有触摸事件
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        //如果禁止接受触摸事件,则阻止其所有子View获取触摸事件,
        if (!isEnableChildView) {
            // Returning true keeps every event at this layout, so no child sees it while
            // isEnableChildView is false.
            return true
        }
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * The setter keeps isEnabled in step, which turns the pull gesture on or off.
     */
    var isCanSwipeRefresh = false
        set(value) {
            field = value
            isEnabled = value
        }

    /**
     * 代替isRefreshing, 用于开始刷新
     */
    fun startRefresh() {
        isRefreshing = true
    }

    /**
     * 代替isRefreshing, 用于停止刷新
     */
    fun stopRefresh() {
        isRefreshing = false
    }

    /**
     * 获取默认的loadingView
     */
    abstract fun getDefaultLoadingView(parent: FrameLayout): View?

    /**
     * 获取默认的otherView
     */
    abstract fun getDefaultOtherView(parent: FrameLayout): View?

    open class LoadingInfo

    /**
     * Empty types passed to the show methods; subclasses can extend them to carry data.
     */
    open class OtherInfo

    open class ContentInfo
}
