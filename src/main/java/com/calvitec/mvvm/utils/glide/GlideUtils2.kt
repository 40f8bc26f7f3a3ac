package com.calvitec.mvvm.utils.glide

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.ImageViewTarget
import com.bumptech.glide.request.target.Target
import java.io.File

/**
 * 加载图片，load为null或空白字符串时清除ImageView上的请求
 */
inline fun ImageView.setImageAny(
    load: Any?,
    requestManagerBlock: (RequestBuilder<Drawable>) -> RequestBuilder<Drawable> = { it },
): ImageViewTarget<Drawable>? {
    return Glide.with(this).run {
        if (load == null) {
            clear(this@setImageAny)
            return@run null
        }
        val requestBuilder = when (load) {
            is String -> {
                if (load.isBlank()) {
                    clear(this@setImageAny)
                    return@run null
                }
                asDrawable().load(load)
            }
            is File -> asDrawable().load(load)
            is Int -> asDrawable().load(load)
            is Uri -> asDrawable().load(load)
            is ByteArray -> asDrawable().load(load)
            is Bitmap -> asDrawable().load(load)
            is Drawable -> asDrawable().load(load)
            else -> asDrawable().load(load)
        }
        requestManagerBlock(requestBuilder).into(this@setImageAny) as? ImageViewTarget<Drawable>
    }
}

inline fun ImageView.setImageCircleCrop(
    load: Any?,
    requestManagerBlock: (RequestBuilder<Drawable>) -> RequestBuilder<Drawable> = { it },
): ImageViewTarget<Drawable>? {
    return Glide.with(this).run {
        if (load == null) {
            clear(this@setImageCircleCrop)
            return@run null
        }
        val requestBuilder = when (load) {
            is String -> {
                if (load.isBlank()) {
                    clear(this@setImageCircleCrop)
                    return@run null
                }
                asDrawable().load(load)
            }
            is File -> asDrawable().load(load)
            is Int -> asDrawable().load(load)
            is Uri -> asDrawable().load(load)
            is ByteArray -> asDrawable().load(load)
            is Bitmap -> asDrawable().load(load)
            is Drawable -> asDrawable().load(load)
            else -> asDrawable().load(load)
        }
        requestManagerBlock(requestBuilder.apply(RequestOptions.bitmapTransform(CircleCrop())))
            .into(this@setImageCircleCrop) as? ImageViewTarget<Drawable>
    }
}

inline fun ImageView.setImageRoundedCorners(
    load: Any?,
    roundingRadius: Int,
    requestManagerBlock: (RequestBuilder<Drawable>) -> RequestBuilder<Drawable> = { it },
): ImageViewTarget<Drawable>? {
    return Glide.with(this).run {
        if (load == null) {
            clear(this@setImageRoundedCorners)
            return@run null
        }
        val requestBuilder = when (load) {
            is String -> {
                if (load.isBlank()) {
                    clear(this@setImageRoundedCorners)
                    return@run null
                }
                asDrawable().load(load)
            }
            is File -> asDrawable().load(load)
            is Int -> asDrawable().load(load)
            is Uri -> asDrawable().load(load)
            is ByteArray -> asDrawable().load(load)
            is Bitmap -> asDrawable().load(load)
            is Drawable -> asDrawable().load(load)
            else -> asDrawable().load(load)
        }
        requestManagerBlock(requestBuilder.apply(RequestOptions.bitmapTransform(RoundedCorners(roundingRadius))))
            .into(this@setImageRoundedCorners) as? ImageViewTarget<Drawable>
    }
}

/**
 * RequestManager的扩展
 *
 * @param requestManagerBlock 由RequestManager得到RequestBuilder
 * @param requestBuilderBlock 由RequestBuilder得到Target
 * @return Target类型
 */
inline fun <TranscodeType, IntoTarget : Target<TranscodeType>> RequestManager.execute(
    requestManagerBlock: RequestManager.() -> RequestBuilder<TranscodeType>,
    requestBuilderBlock: RequestBuilder<TranscodeType>.() -> IntoTarget,
): IntoTarget {
    return requestBuilderBlock.invoke(requestManagerBlock.invoke(this))
}
