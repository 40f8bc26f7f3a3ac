/*
 * Shows a list of image URLs either as a grid of square child views or as one view sized to the
 * image's aspect ratio. setDatas stores the list and trims surplus children. It then takes the
 * single-view path (setOneView, addOneView) or the grid path (setOtherView). Both paths get views
 * through getView, which reuses existing children first, then detached pooled ImageViews, and only
 * then creates new ones. onMeasure and onLayout read the same childCount, maxPerLine and spacing,
 * so the measured height matches the placed grid. Binding goes to onBindViewListener when it is
 * set; otherwise Glide loads the URL into ImageViews.
 */
package com.calvitec.mvvm.view

import android.content.Context
import android.util.AttributeSet
import android.util.SparseArray
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.core.util.valueIterator
import androidx.core.view.children
import androidx.lifecycle.lifecycleScope
import com.calvitec.mvvm.utils.activity.dip
import com.calvitec.mvvm.utils.activity.getFragmentActivity
import com.calvitec.mvvm.utils.activity.onClick
import com.calvitec.mvvm.utils.glide.downloadBitmapByGlide
import com.calvitec.mvvm.utils.glide.setImageGlide
import com.calvitec.mvvm.widget.BaseFrameLayout
import kotlinx.coroutines.launch

@Suppress("unused")
open class NineImageLayout : BaseFrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * 当只有一个图片时，自由布局
     */
    var oneViewFreeLayout = true

    /**
     * Pool of every view getView has handed out, keyed 0, 1, 2… in insertion order. A view is
     * taken back out only when it is an ImageView with no parent, that is, after removeViews has
     * detached it.
     */
    private val tempViews = SparseArray<View>()

    /**
     * 子view之间的水平间隔
     */
    var horizontalSpace = dip(4)

    /**
     * 子view之间的垂直间隔
     */
    var verticalSpace = horizontalSpace

    /**
     * 每行最多放置的子view数量
     */
    var maxPerLine = 3

    @DrawableRes
    var placeholderRes: Int? = null

    /**
     * Factory for new cells; when null, a plain ImageView is created.
     */
    var onCreateViewListener: ((Context) -> View)? = null
    /**
     * Receives the clicked view, the current data list and the view's child index at the time of
     * the click.
     */
    var onViewClickListener: ((View, List<String>, Int) -> Unit)? = null
    /**
     * When set, replaces the default Glide or bitmap loading; receives the view, the whole list,
     * the item and its index.
     */
    var onBindViewListener: ((View, List<String>, String, Int) -> Unit)? = null

    private var _datas: List<String>? = null


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val count = childCount
        if (count == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        // A lone free-layout child falls back to FrameLayout measuring, which uses the
        // LayoutParams that addOneView set.
        if (oneViewFreeLayout && childCount <= 1) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        } else {
            val widthSize = MeasureSpec.getSize(widthMeasureSpec)//默认宽高是布局本身
            val sideLength = getSideLength(widthSize)//正方形一边长度
            //有几行
            val numberOfLines = (childCount - 1).div(maxPerLine)
            //测算出的新高度
            val newHeight = numberOfLines * (sideLength + verticalSpace) + sideLength
            // Height is rows of squares joined by verticalSpace. With width 300, horizontalSpace 4
            // and maxPerLine 3, the side is 97. Five children give (5 - 1) / 3 = 1 extra row, so
            // height = 1 * (97 + verticalSpace) + 97.
            setMeasuredDimension(widthSize, newHeight)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (childCount == 1) {
            if (oneViewFreeLayout) {
                //自由布局，使用自身宽高
                getChildAt(0).apply {
                    // A lone free-layout child keeps its own measured size at the top-left corner;
                    // every other case uses the grid.
                    layout(0, 0, measuredWidth, measuredHeight)
                }
            } else {
                layoutChild(l, t, r, b)
            }
        } else {
            layoutChild(l, t, r, b)
        }
    }

    /**
     * Places child i at row i / maxPerLine and column i % maxPerLine. With maxPerLine 3, index 4
     * lands at row 1, column 1, so left = side + horizontalSpace and top = side + verticalSpace.
     * The side comes from the layout width r - l, matching what onMeasure computed.
     */
    private fun layoutChild(l: Int, t: Int, r: Int, b: Int) {
        //摆放正方形
        children.forEachIndexed { index, view ->
            //行
            val numberOfLines = index.div(maxPerLine)
            //列
            val numberOfColumns = index % maxPerLine
            val sideLength = getSideLength(r - l)//正方形一边长度
            //view layout left
            val left = numberOfColumns * (sideLength + horizontalSpace)
            //view layout top
            val top = numberOfLines * (sideLength + verticalSpace)
            //view layout right
            val right = left + sideLength
            //view layout bottom
            val bottom = top + sideLength
            view.layout(left, top, right, bottom)
        }
    }

    /**
     * Splits the width left after maxPerLine - 1 gaps evenly. Integer division drops the
     * remainder, so the grid may end a few pixels short of the right edge.
     */
    private fun getSideLength(width: Int): Int {
        //正方形一边长度
        return (width - horizontalSpace * (maxPerLine - 1)) / maxPerLine
    }

    /**
     * 设置数据，如果只有一个图片，则设置网络图片的宽高.
     */
    fun setDatas(
        datas: List<String>?,
        ivOneWidth: Int = 0,
        ivOneHeight: Int = 0,
        maxOneWidth: Int = 0,
        maxOneHeight: Int = 0
    ) {
        _datas = datas
        if (datas.isNullOrEmpty()) {
            removeAllViews()
        } else {
            // Surplus children are removed from the end, so earlier children stay in place and are
            // rebound. Removed views remain in tempViews for reuse.
            if (childCount > datas.size) {
                val size = childCount - datas.size
                removeViews(datas.size, size)
            }
            if (datas.size == 1) {
                if (oneViewFreeLayout) {
                    setOneView(ivOneWidth, ivOneHeight, maxOneWidth, maxOneHeight)
                } else {
                    setOtherView()
                }
            } else {
                setOtherView()
            }
        }
    }

    private fun setOtherView() {
        _datas?.let {
            val datas = _datas!!
            // count is taken before the loop, so indices below it reuse existing children and
            // later ones come from the pool or are created. Views that are still attached are not
            // added again.
            val count = childCount
            datas.forEachIndexed { index, data ->
                val view = getView(index, count)
                onBindViewListener.let { bind ->
                    if (bind == null) {
                        (view as? ImageView)?.setImageGlide(
                            data,
                            placeholder = placeholderRes,
                            replace = placeholderRes
                        )
                    } else {
                        bind(view, datas, data, index)
                    }
                }
                if (view.parent == null) addView(view)
            }
        }
    }

    private fun setOneView(ivWidth: Int = 0, ivHeight: Int = 0, maxWidth: Int = 0, maxHeight: Int = 0) {
        _datas?.let {
            val datas = _datas!!
            val data = datas.firstOrNull() ?: return
            val bind = onBindViewListener
            // Without a known size, the bitmap is downloaded first in the activity's
            // lifecycleScope so its own width and height drive the sizing. Nothing is added if no
            // FragmentActivity is found or the download has no result. bind is read before
            // launching, so a listener set afterwards does not apply to this load.
            if (ivHeight == 0 || ivWidth == 0) {
                getFragmentActivity()?.let { activity ->
                    //异步获取bitmap的宽高
                    activity.lifecycleScope.launch {
                        activity.downloadBitmapByGlide(data).result?.let { bitmap ->
                            val view = addOneView(bitmap.width, bitmap.height, maxWidth, maxHeight)
                            if (bind == null) {
                                (view as? ImageView)?.setImageBitmap(bitmap)
                            } else {
                                bind(view, datas, data, 0)
                            }
                        }
                    }
                }
            } else {
                val view = addOneView(ivWidth, ivHeight, maxWidth, maxHeight)
                if (bind == null) {
                    (view as? ImageView)?.setImageGlide(
                        data,
                        placeholder = placeholderRes,
                        replace = placeholderRes
                    )
                } else {
                    bind(view, datas, data, 0)
                }
            }
        }
    }

    internal fun addOneView(ivWidth: Int, ivHeight: Int, maxWidth: Int, maxHeight: Int): View {
        var viewMaxW = maxWidth
        var viewMaxH = maxHeight
        if (maxWidth == 0 || maxHeight == 0) {
            viewMaxW = dip(240)
            viewMaxH = dip(240)
        }
        val viewRatio = viewMaxW.toFloat() / viewMaxH
        val view = getView(0, childCount)
        var realW = 0
        var realH = 0
        // Fits the image inside the box while keeping its ratio. With a 240×240 box (ratio 1), a
        // 400×800 image (ratio 0.5) fills the height and becomes 120×240. A wider 800×400 image
        // fills the width and becomes 240×120.
        when {
            ivWidth.toFloat() / ivHeight <= viewRatio -> {
                realH = viewMaxH
                realW = (realH * (ivWidth.toFloat() / ivHeight)).toInt()
            }
            else -> {
                realW = viewMaxW
                realH = (realW / (ivWidth.toFloat() / ivHeight)).toInt()
            }
        }
        val lp = FrameLayout.LayoutParams(realW, realH)
        // Child 0 is reused when present, so only its LayoutParams change.
        if (view.parent == null) addView(view, lp) else view.layoutParams = lp
        return view
    }

    //重用view
    private fun getView(position: Int, viewCount: Int): View {
        if (position < viewCount) return getChildAt(position)//已经addview
        // Only ImageView instances are taken from the pool, so views from onCreateViewListener
        // that are not ImageViews are created anew each time.
        val tempView = tempViews.valueIterator().asSequence().firstOrNull {
            it is ImageView && it.parent == null
        }
        // The click handler looks up the view's index when clicked, so it stays correct after the
        // view is reused at another position.
        val view = (tempView ?: createImageView().apply {
            onClick {
                _datas?.let {
                    onViewClickListener?.invoke(this, _datas!!, indexOfChild(this))
                }
            }
        }).also {
            // Each view enters the pool once, under the next free key.
            if (tempViews.indexOfValue(it) < 0) {
                tempViews.append(tempViews.size(), it)
            }
            if (it.id == View.NO_ID) it.id = View.generateViewId()
        }
        return view
    }

    private fun createImageView(): View {
        return onCreateViewListener?.invoke(context) ?: ImageView(context)
    }

}
