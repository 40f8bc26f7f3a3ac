/*
 * ImageView that reads custom background attributes when inflated and loads images from a URL with
 * Glide, optionally reporting progress. setImageUrl registers an
 * OkHttpLoadImage.OnProgressListener whose key is the URL before starting the Glide load. The
 * listener is held in onProgressListener so window attach and detach can register and unregister
 * it, and it removes itself once progress reaches 1.
 */
package com.calvitec.mvvm.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.calvitec.mvvm.R
import com.calvitec.mvvm.utils.glide.OkHttpLoadImage
import com.calvitec.mvvm.widget.helper.handleCustomViewBackground

/***************************************************************************************************
 * 描述: 自定义ImageView, 增加自定义属性
 **************************************************************************************************/
open class BaseImageView : AppCompatImageView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        handleAttr(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        handleAttr(attrs)
    }

    private fun handleAttr(attributes: AttributeSet?) {
        // As in the layouts, only constructors with an AttributeSet get here, and the typed array
        // is recycled after handleCustomViewBackground has read it.
        context.obtainStyledAttributes(attributes, R.styleable.BaseImageView).apply {
            // 处理自定义属性
            this@BaseImageView.handleCustomViewBackground(
                    this,
                    R.styleable.BaseImageView_rippleColor,
                    R.styleable.BaseImageView_unboundedRipple,
                    R.styleable.BaseImageView_backgroundNormal,
                    R.styleable.BaseImageView_backgroundPressed,
                    R.styleable.BaseImageView_backgroundUnEnable,
                    R.styleable.BaseImageView_cornerRadius,
                    R.styleable.BaseImageView_cornerSizeTopLeft,
                    R.styleable.BaseImageView_cornerSizeTopRight,
                    R.styleable.BaseImageView_cornerSizeBottomLeft,
                    R.styleable.BaseImageView_cornerSizeBottomRight,
                    R.styleable.BaseImageView_strokeColor,
                    R.styleable.BaseImageView_strokeWidth,
                    R.styleable.BaseImageView_backgroundShape)
            // 回收Attr
            recycle()
        }
    }

    /**
     * 加载图片
     * @param url String
     * @param listener (Float) -> Unit
     */
    open fun setImageUrl(url: String?, listener: ((Float) -> Unit)? = null) {
        // Three cases: a null or blank url clears the Glide request on this view; a url with no
        // listener loads without progress; a url with a listener takes the progress path.
        if (url == null || url.isBlank() || listener == null) {
            if (url == null || url.isBlank()) {
                Glide.with(this).clear(this)
            } else {
                Glide.with(this).asDrawable().load(url).into(this)
            }
        } else {
            // Any earlier listener is unregistered before being replaced, so it no longer feeds
            // this view.
            OkHttpLoadImage.unRegister(onProgressListener)
            onProgressListener = object : OkHttpLoadImage.OnProgressListener {

                override fun getKey(): String = url

                override fun onProgress(progress: Float) {
                    listener.invoke(progress)
                    // For example, 0.4 is only forwarded, while 1.0 is forwarded and then the
                    // listener unregisters itself and clears the field, so a later reattach will
                    // not register it.
                    if (progress >= 1f) {
                        OkHttpLoadImage.unRegister(onProgressListener)
                        onProgressListener = null
                    }
                }
            }
            OkHttpLoadImage.register(onProgressListener)
            Glide.with(this).asDrawable().load(url).into(this)
        }
    }

    internal var onProgressListener: OkHttpLoadImage.OnProgressListener? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registers again a listener whose load had not finished when the view was detached.
        onProgressListener?.let { OkHttpLoadImage.register(it) }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The field is kept, so onAttachedToWindow can register the same listener again.
        OkHttpLoadImage.unRegister(onProgressListener)
    }

}
