package com.calvitec.mvvm.widget.helper

import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.widget.TextView
import com.calvitec.mvvm.utils.logE

/**
 * Gives the view the background its XML attributes describe: a state background (disabled,
 * pressed and normal colours in a shape with a radius or per-corner radii and a stroke), wrapped
 * in a ripple when a ripple colour is set (around the view's own background when no colour or stroke
 * is set, and with no mask when the ripple is unbounded). When none of
 * these attributes is set, the view keeps its own background. The TypedArray is left to the caller.
 */
fun View.handleCustomViewBackground(
    typedArray: TypedArray,
    rippleColorId: Int,
    unboundedRippleId: Int,
    backgroundColorNormalId: Int,
    backgroundColorPressedId: Int,
    backgroundColorUnEnableId: Int,
    backgroundRadiusId: Int,
    backgroundRadiusTopLeftId: Int,
    backgroundRadiusTopRightId: Int,
    backgroundRadiusBottomLeftId: Int,
    backgroundRadiusBottomRightId: Int,
    backgroundStrokeColorId: Int,
    backgroundStrokeWidthId: Int,
    backgroundShapeId: Int
) {
    val colorIds = intArrayOf(backgroundColorNormalId, backgroundColorPressedId, backgroundColorUnEnableId)
    val hasBackground = colorIds.any { typedArray.hasValue(it) } || typedArray.hasValue(backgroundStrokeColorId)
    val hasRipple = typedArray.hasValue(rippleColorId)
    if (!hasBackground && !hasRipple) return

    val shape = typedArray.getInt(backgroundShapeId, GradientDrawable.RECTANGLE)
    val radius = typedArray.getDimension(backgroundRadiusId, 0f)
    val cornerIds = intArrayOf(
        backgroundRadiusTopLeftId, backgroundRadiusTopRightId,
        backgroundRadiusBottomRightId, backgroundRadiusBottomLeftId
    )
    val radii = if (cornerIds.any { typedArray.hasValue(it) }) {
        cornerIds.map { typedArray.getDimension(it, radius) }.flatMap { listOf(it, it) }.toFloatArray()
    } else {
        null
    }
    val strokeColor = typedArray.getColor(backgroundStrokeColorId, Color.TRANSPARENT)
    val strokeWidth = typedArray.getDimensionPixelSize(backgroundStrokeWidthId, 0)

    fun shapeOf(color: Int) = GradientDrawable().apply {
        this.shape = shape
        if (radii != null) cornerRadii = radii else cornerRadius = radius
        setColor(color)
        if (strokeWidth > 0) setStroke(strokeWidth, strokeColor)
    }

    val content: Drawable? = if (hasBackground) {
        val normal = typedArray.getColor(backgroundColorNormalId, Color.TRANSPARENT)
        val pressed = typedArray.getColor(backgroundColorPressedId, normal)
        val unEnable = typedArray.getColor(backgroundColorUnEnableId, normal)
        StateListDrawable().apply {
            addState(intArrayOf(-android.R.attr.state_enabled), shapeOf(unEnable))
            addState(intArrayOf(android.R.attr.state_pressed), shapeOf(pressed))
            addState(intArrayOf(), shapeOf(normal))
        }
    } else {
        background
    }

    background = if (hasRipple) {
        val rippleColor = typedArray.getColor(rippleColorId, Color.TRANSPARENT)
        val unbounded = typedArray.getBoolean(unboundedRippleId, false)
        RippleDrawable(ColorStateList.valueOf(rippleColor), content, if (unbounded) null else shapeOf(Color.WHITE))
    } else {
        content
    }
}

/**
 * Sets the font at [path] in the app's assets; a font that is missing or unreadable leaves the
 * text view's typeface as it was.
 */
fun setFontFromAssets(textView: TextView, path: String) {
    try {
        textView.typeface = Typeface.createFromAsset(textView.context.assets, path)
    } catch (e: Exception) {
        textView.logE { "font $path not loaded: $e" }
    }
}
