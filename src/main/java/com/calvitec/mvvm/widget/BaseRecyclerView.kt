/*
 * A RecyclerView that, when built from XML, passes its styleable attribute indexes to the shared
 * background helper and may turn on fixed size. Attributes are read in the two attribute-taking
 * constructors. The default layout manager is set later in onFinishInflate, which only runs for
 * inflated views.
 */
package com.calvitec.mvvm.widget

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calvitec.mvvm.R
import com.calvitec.mvvm.widget.helper.handleCustomViewBackground

/**
 * 描述：BaseRecyclerView
 *
 */
open class BaseRecyclerView : RecyclerView {

    /**
     * Takes no attributes, so handleAttr never runs and no background or fixed-size setting is
     * applied.
     */
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        handleAttr(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        handleAttr(attrs)
    }

    private fun handleAttr(attributes: AttributeSet?) {
        val array =
            context.obtainStyledAttributes(attributes, R.styleable.BaseRecyclerView)
        handleCustomViewBackground(
            typedArray = array,
            rippleColorId = R.styleable.BaseRecyclerView_rippleColor,
            unboundedRippleId = R.styleable.BaseRecyclerView_unboundedRipple,
            backgroundColorNormalId = R.styleable.BaseRecyclerView_backgroundNormal,
            backgroundColorPressedId = R.styleable.BaseRecyclerView_backgroundPressed,
            backgroundColorUnEnableId = R.styleable.BaseRecyclerView_backgroundUnEnable,
            backgroundRadiusId = R.styleable.BaseRecyclerView_cornerRadius,
            backgroundRadiusTopLeftId = R.styleable.BaseRecyclerView_cornerSizeTopLeft,
            backgroundRadiusTopRightId = R.styleable.BaseRecyclerView_cornerSizeTopRight,
            backgroundRadiusBottomLeftId = R.styleable.BaseRecyclerView_cornerSizeBottomLeft,
            backgroundRadiusBottomRightId = R.styleable.BaseRecyclerView_cornerSizeBottomRight,
            backgroundStrokeColorId = R.styleable.BaseRecyclerView_strokeColor,
            backgroundStrokeWidthId = R.styleable.BaseRecyclerView_strokeWidth,
            backgroundShapeId = R.styleable.BaseRecyclerView_backgroundShape
        )
        if (array.getBoolean(R.styleable.BaseRecyclerView_hasFixedSize, false)) {
            setHasFixedSize(true)
        }
        // The array is recycled after every read, so any new attribute must be read above this
        // line.
        array.recycle()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // An app:layoutManager given in XML is already applied by the RecyclerView constructor, so
        // this only installs a vertical LinearLayoutManager when none was set, whether from XML or
        // in code before inflation finished.
        if (layoutManager == null) {
            layoutManager = LinearLayoutManager(context)
        }
    }

}
