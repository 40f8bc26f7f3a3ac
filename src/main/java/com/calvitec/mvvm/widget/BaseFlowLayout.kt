/*
 * Lays out every child other than a BaseFlow through one BaseFlow helper that wraps them into
 * rows. After inflation, checkXmlLayout collects the child ids and takes a BaseFlow from the XML,
 * or getFlow builds one with defaults. It then passes the ids to setReferencedIds, which attaches
 * the flow if it has no parent. setViews takes the same path for views supplied in code, and the
 * setters forward to whatever getFlow returns.
 */
package com.calvitec.mvvm.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import com.calvitec.mvvm.utils.activity.dip

/**
 * @desc Flow布局
 * @describe 默认[Flow.setHorizontalAlign(Flow.HORIZONTAL_ALIGN_START)] [Flow.setVerticalAlign(Flow.VERTICAL_ALIGN_TOP)]
 *                    x轴间隔[8dp] y轴间隔[8dp]
 */
open class BaseFlowLayout : BaseConstraintLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Cached helper, set either by getFlow when it builds one or by checkXmlLayout when the XML
     * holds a BaseFlow; it survives removeAllViews.
     */
    private var flowView: BaseFlow? = null

    class BaseFlow : Flow {
        constructor(context: Context) : super(context)
        constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
        constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        checkXmlLayout()
    }

    override fun onViewAdded(view: View?) {
        // A child still at View.NO_ID (-1) gets a generated id so it can be listed in
        // referencedIds; the flow itself passes through here when it is added.
        if (view?.id == -1) {
            view.id = ConstraintLayout.generateViewId()
        }
        super.onViewAdded(view)
    }

    private fun checkXmlLayout() {
        val ids: MutableList<Int> = mutableListOf()
        for (childView in children) {
            // With several BaseFlow children the last one becomes flowView, and none of them is
            // referenced.
            if (childView !is BaseFlow) {
                ids.add(childView.id)
            } else {
                flowView = childView
            }
        }
        setReferencedIds(ids)
    }

    private fun setReferencedIds(ids: MutableList<Int>) {
        with(getFlow()) {
            // removeAllViews in setViews detaches the flow, so it is added back here before the
            // ids are assigned.
            if (parent == null) this@BaseFlowLayout.addView(this)
            referencedIds = ids.toIntArray()
        }
    }

    fun getFlow(): BaseFlow = flowView ?: BaseFlow(context).apply {
        setHorizontalAlign(Flow.HORIZONTAL_ALIGN_START)
        setVerticalAlign(Flow.VERTICAL_ALIGN_TOP)
        setHorizontalGap(dip(8))
        setVerticalGap(dip(8))
        setHorizontalStyle(Flow.CHAIN_PACKED)
        setVerticalStyle(Flow.CHAIN_PACKED)
        setHorizontalBias(0f)
        setWrapMode(Flow.WRAP_CHAIN)
        flowView = this
    }

    fun setViews(views: List<View?>?) {
        removeAllViews()
        // A null list leaves the layout empty, the flow included, because nothing reaches
        // setReferencedIds.
        views ?: return
        val ids = mutableListOf<Int>()
        for (view in views) {
            if (view == null) continue
            if (view.id == -1) {
                view.id = ConstraintLayout.generateViewId()
            }
            addView(view)
            ids.add(view.id)
        }
        setReferencedIds(ids)
    }

    /**
     * Each setter goes through getFlow, so calling one before any flow exists builds the default
     * flow, which joins the layout at the next setReferencedIds.
     */
    fun setHorizontalGap(gap: Int) {
        getFlow().setHorizontalGap(gap)
    }

    fun setVerticalGap(gap: Int) {
        getFlow().setVerticalGap(gap)
    }

    fun setVerticalAlign(align: Int) {
        getFlow().setVerticalAlign(align)
    }

    fun setHorizontalAlign(align: Int) {
        getFlow().setHorizontalAlign(align)
    }

    fun setOrientation(orientation: Int) {
        getFlow().setOrientation(orientation)
    }

    fun setHorizontalBias(bias: Float) {
        getFlow().setHorizontalBias(bias)
    }

    fun setVerticalBias(bias: Float) {
        getFlow().setVerticalBias(bias)
    }
}
