/*
 * An image view that applies a circle or rounded-corner shape and background attributes from XML,
 * and loads images by URL with Glide. When a progress callback is given, it is wrapped in an
 * OkHttpLoadImage.OnProgressListener whose key is the URL and kept in onProgressListener. That
 * listener is registered while the view is attached. Detaching unregisters it, attaching registers
 * it again, and reaching full progress unregisters and drops it for good.
 */
package com.calvitec.mvvm.widget

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import com.bumptech.glide.Glide
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.AbsoluteCornerSize
import com.google.android.material.shape.RelativeCornerSize
import com.calvitec.mvvm.R
import com.calvitec.mvvm.utils.glide.OkHttpLoadImage
import com.calvitec.mvvm.widget.helper.handleCustomViewBackground

/**
 * 描述：BaseShapeableImageView
 *
 */
open class BaseShapeableImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ShapeableImageView(context, attrs, defStyle) {

    /**
     * Runs only when attrs is non-null, so a view created in code with the default arguments gets
     * no shape or background from here.
     */
    init {
        attrs?.let {
            val typedArray = context.obtainStyledAttributes(it, R.styleable.BaseShapeableImageView)
            val isCircle =
                typedArray.getBoolean(R.styleable.BaseShapeableImageView_isCircle, false)
            // isCircle takes precedence. roundRadius is read only when isCircle is false and
            // defaults to 0, which leaves square corners.
            if (isCircle) {
                setCircleImage()
            } else {
                val radius = typedArray.getDimension(R.styleable.BaseShapeableImageView_roundRadius, 0f)
                setRoundRadius(radius)
            }
            // Must come before recycle, because the helper reads from the same array.
            handleAttr(typedArray)
            typedArray.recycle()
        }
    }

    private fun handleAttr(attributes: TypedArray) {
        handleCustomViewBackground(
            typedArray = attributes,
            rippleColorId = R.styleable.BaseShapeableImageView_rippleColor,
            unboundedRippleId = R.styleable.BaseShapeableImageView_unboundedRipple,
            backgroundColorNormalId = R.styleable.BaseShapeableImageView_backgroundNormal,
            backgroundColorPressedId = R.styleable.BaseShapeableImageView_backgroundPressed,
            backgroundColorUnEnableId = R.styleable.BaseShapeableImageView_backgroundUnEnable,
            backgroundRadiusId = R.styleable.BaseShapeableImageView_cornerRadius,
            backgroundRadiusTopLeftId = R.styleable.BaseShapeableImageView_cornerSizeTopLeft,
            backgroundRadiusTopRightId = R.styleable.BaseShapeableImageView_cornerSizeTopRight,
            backgroundRadiusBottomLeftId = R.styleable.BaseShapeableImageView_cornerSizeBottomLeft,
            backgroundRadiusBottomRightId = R.styleable.BaseShapeableImageView_cornerSizeBottomRight,
            backgroundStrokeColorId = R.styleable.BaseShapeableImageView_strokeColor,
            backgroundStrokeWidthId = R.styleable.BaseShapeableImageView_strokeWidth,
            backgroundShapeId = R.styleable.BaseShapeableImageView_backgroundShape
        )
    }

    fun setCircleImage() {
        // Every corner is sized at half the bounds, so a square view becomes a full circle.
        // toBuilder keeps the rest of the current shape.
        shapeAppearanceModel = shapeAppearanceModel.toBuilder()
            .setAllCornerSizes(RelativeCornerSize(0.5f)).build()
    }

    fun setRoundRadius(radius: Float) {
        shapeAppearanceModel = shapeAppearanceModel.toBuilder()
            .setAllCornerSizes(AbsoluteCornerSize(radius)).build()
    }

    /**
     * Kept in a field so the same listener can be unregistered on detach and registered again on
     * attach.
     */
    internal var onProgressListener: OkHttpLoadImage.OnProgressListener? = null

    open fun setImageUrl(
        url: String?,
        listener: ((progress: Float) -> Unit)? = null
    ) {
        if (!url.isNullOrBlank()) {
            listener?.apply {
                // Unregisters the previous listener before replacing it, so this view has at most
                // one of its own registered.
                OkHttpLoadImage.unRegister(onProgressListener)
                onProgressListener = object : OkHttpLoadImage.OnProgressListener {
                    override fun getKey(): String = url
                    override fun onProgress(progress: Float) {
                        listener.invoke(progress)
                        // Once progress reaches 1, the listener unregisters itself and clears the
                        // field, so a later attach does not register it again.
                        if (progress >= 1f) {
                            OkHttpLoadImage.unRegister(onProgressListener)
                            onProgressListener = null
                        }
                    }
                }
                OkHttpLoadImage.register(onProgressListener)
            }
        }
        Glide.with(this).run {
            // A null or blank URL clears the view's Glide load. For example, an empty string falls
            // through to the final else branch and clears.
            if (url == null) {
                clear(this@BaseShapeableImageView)
            } else if (url.isNotBlank()) {
                asDrawable().load(url).into(this@BaseShapeableImageView)
            } else {
                clear(this@BaseShapeableImageView)
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        onProgressListener?.apply {
            OkHttpLoadImage.register(this)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        OkHttpLoadImage.unRegister(onProgressListener)
    }

}
