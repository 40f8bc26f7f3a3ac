/*
 * Extension helpers that wrap Glide for coroutine callers, palette colour extraction, ImageView
 * loading and Luban compression. Each download helper turns a Glide future plus a RequestListener
 * into one suspend call through suspendCancellableCoroutine, and returns an AwaitResult built from
 * either the loaded value or the Throwable. The Palette helpers take a Bitmap, either given
 * directly or fetched by downloadBitmapByGlide, and resume once the asynchronous palette
 * generation calls back. The ImageView helpers either start a Drawable request or clear the view's
 * request when there is nothing to load. The only state is a per-call resume flag, so calls to
 * these helpers do not depend on each other.
 */
package com.calvitec.mvvm.utils.glide

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import androidx.annotation.WorkerThread
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.palette.graphics.Palette
import androidx.palette.graphics.Target as PaletteTarget
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.ImageViewTarget
import com.bumptech.glide.request.target.Target
import com.calvitec.mvvm.MvvmConf
import com.calvitec.mvvm.utils.activity.dip
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import top.zibin.luban.Luban

// 图片圆角 radius: 0 不开启 圆角， -1 圆形， 其他正整数 为 圆角角度
const val GLIDE_LOAD_RADIUS_NORMAL = 0
/**
 * getDefaultOption treats any negative radius as a circle, so -1 is only the conventional value; 0
 * means no corner transform.
 */
const val GLIDE_LOAD_RADIUS_CIRCLE = -1

//** 下载图片的方法 */

suspend fun Context.downloadDrawableByGlide(url: String?): AwaitResult<Drawable?> = downloadDrawableByGlide(url, Glide.with(this))
/**
 * The Context and Fragment overloads differ only in which Glide.with scope owns the request; both
 * forward to the RequestManager version below.
 */
suspend fun Fragment.downloadDrawableByGlide(url: String?): AwaitResult<Drawable?> = downloadDrawableByGlide(url, Glide.with(this))

/**
 * Suspends until Glide reports success or failure for a Drawable load of url. A null url returns
 * an error result at once and never touches Glide.
 */
suspend fun downloadDrawableByGlide(url: String?, glide: RequestManager): AwaitResult<Drawable?> {
    if (url == null) return AwaitResult(null, IllegalStateException("url is null"))

    // The block runs synchronously, so the listener and cancellation handler are both registered
    // before this call can suspend.
    return suspendCancellableCoroutine { continuation ->
        // 多次 resume 会报错，只 resume 一次
        var isResume = false
        // submit() loads without a view target and gives back a future, which the cancellation
        // handler below uses to stop the load.
        val submit = glide.load(url).addListener(object : RequestListener<Drawable?> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable?>?,
                isFirstResource: Boolean
            ): Boolean {
                if (!isResume) {
                    isResume = true
                    continuation.resume(AwaitResult(null, e))
                }
                // Returning true tells Glide the failure is handled, so the future's own target is
                // not notified; the coroutine has already got the result.
                return true
            }

            override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable?>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                if (!isResume) {
                    isResume = true
                    continuation.resume(AwaitResult(resource, null))
                }
                // As in onLoadFailed, returning true marks the resource as consumed by this
                // listener.
                return true
            }
        }).submit()

        // When the calling coroutine is cancelled, the Glide future is cancelled too (true allows
        // interrupting), so no work runs on for a caller that has gone.
        continuation.invokeOnCancellation {
            submit.cancel(true)
            // The flag keeps a cancellation that races with a late callback from resuming a second
            // time.
            if (!isResume) {
                isResume = true
                continuation.resume(AwaitResult(null, it))
            }
        }
    }
}

suspend fun Context.downloadFileByGlide(url: String?): AwaitResult<File?> = downloadFileByGlide(url, Glide.with(this))
suspend fun Fragment.downloadFileByGlide(url: String?): AwaitResult<File?> = downloadFileByGlide(url, Glide.with(this))

/**
 * Same callback-to-coroutine bridge as the Drawable version, but asFile() makes Glide deliver the
 * file it loaded instead of a decoded image.
 */
suspend fun downloadFileByGlide(url: String?, glide: RequestManager): AwaitResult<File?> {
    if (url == null) return AwaitResult(null, IllegalStateException("url is null"))

    return suspendCancellableCoroutine { continuation ->
        // 多次 resume 会报错，只 resume 一次
        var isResume = false
        val submit = glide.asFile().load(url).addListener(object : RequestListener<File?> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<File?>?, isFirstResource: Boolean): Boolean {
                if (!isResume) {
                    isResume = true
                    continuation.resume(AwaitResult(null, e))
                }
                return true
            }

            override fun onResourceReady(
                resource: File?, model: Any?, target: Target<File?>?,
                dataSource: DataSource?, isFirstResource: Boolean
            ): Boolean {
                if (!isResume) {
                    isResume = true
                    continuation.resume(AwaitResult(resource, null))
                }
                return true
            }
        }).submit()

        continuation.invokeOnCancellation {
            submit.cancel(true)
            if (!isResume) {
                isResume = true
                continuation.resume(AwaitResult(null, it))
            }
        }
    }
}

suspend fun Context.downloadBitmapByGlide(url: String?): AwaitResult<Bitmap?> = downloadBitmapByGlide(url, Glide.with(this))
suspend fun Fragment.downloadBitmapByGlide(url: String?): AwaitResult<Bitmap?> = downloadBitmapByGlide(url, Glide.with(this))

/**
 * Same bridge again with asBitmap(); the Palette helpers below use this to get their input.
 */
suspend fun downloadBitmapByGlide(url: String?, glide: RequestManager): AwaitResult<Bitmap?> {
    if (url == null) return AwaitResult(null, IllegalStateException("url is null"))

    return suspendCancellableCoroutine { continuation ->
        // 多次 resume 会报错，只 resume 一次
        var isResume = false
        val submit = glide.asBitmap().load(url).addListener(object : RequestListener<Bitmap?> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap?>?, isFirstResource: Boolean): Boolean {
                if (!isResume) {
                    isResume = true
                    continuation.resume(AwaitResult(null, e))
                }
                return true
            }

            override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap?>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                if (!isResume) {
                    isResume = true
                    continuation.resume(AwaitResult(resource, null))
                }
                return true
            }
        }).submit()

        continuation.invokeOnCancellation {
            submit.cancel(true)
            if (!isResume) {
                isResume = true
                continuation.resume(AwaitResult(null, it))
            }
        }
    }
}

/**
 * Sized variant: submit(width, height) requests the image at that size, and circleCrop is added
 * only when isCircle is true. Unlike the versions above, it has no flag guarding against a second
 * resume.
 */
suspend fun Context.downloadDrawableByGlide(url: String?, width: Int, height: Int, isCircle: Boolean): AwaitResult<Drawable?> {
    if (url == null) return AwaitResult(null, IllegalStateException("url is null"))

    return suspendCancellableCoroutine { continuation ->
        val glide = Glide.with(this).asDrawable().load(url).apply { if (isCircle) circleCrop() }
        // Listener and cancellation handling match the unsized version, but every callback resumes
        // directly.
        val submit = glide.addListener(object : RequestListener<Drawable?> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable?>?, isFirstResource: Boolean): Boolean {
                continuation.resume(AwaitResult(null, e))
                return true
            }

            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable?>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                continuation.resume(AwaitResult(resource, null))
                return true
            }
        }).submit(width, height)

        continuation.invokeOnCancellation {
            submit.cancel(true)
            continuation.resume(AwaitResult(null, it))
        }
    }
}

/**
 * Maps the radius convention to options, e.g. -1 gives CircleCrop, 0 gives plain RequestOptions,
 * and 12 gives RoundedCorners(12), where Glide reads 12 as pixels.
 */
fun getDefaultOption(radius: Int): RequestOptions {
    return when {
        radius < 0 -> RequestOptions.bitmapTransform(CircleCrop())
        radius == 0 -> RequestOptions()
        else -> RequestOptions.bitmapTransform(RoundedCorners(radius))
    }
}

/** 将 dp 圆角值转换为像素 */
fun GLIDE_LOAD_RADIUS_RADIUS(radius: Int): Int = dip(radius)

/**
 * Kept for older callers. obj is the main model, replace is the fallback model and error image,
 * and placeholder may be a Drawable or a resource Int.
 */
@Deprecated("使用[setImageAny]替代", ReplaceWith("使用[setImageAny]替代"))
fun RequestManager.startLoad(
    view: ImageView, obj: Any?, replace: Any? = null, placeholder: Any? = null, radius: Int = GLIDE_LOAD_RADIUS_NORMAL,
    requestOptions: RequestOptions? = null, transition: DrawableTransitionOptions? = null
) {
    val builder: RequestBuilder<Drawable>

    // With nothing to load, the placeholder is shown directly, or the image is emptied when the
    // placeholder is of any other type.
    if (obj == null && replace == null) {
        if (placeholder is Drawable) {
            view.setImageDrawable(placeholder)
        } else if (placeholder is Int) {
            view.setImageResource(placeholder)
        } else {
            view.setImageDrawable(null)
        }
        // Clearing cancels any earlier request on this view so that its late result cannot
        // overwrite the placeholder just set.
        clear(view)
        return
    }

    // replace is loaded only when obj is null; if replace is also an Int, it serves as the error
    // drawable below as well.
    val load = load(obj ?: replace)
    builder = load

    // Order of steps: placeholder, then explicit requestOptions or the radius default (never
    // both), then the error resource, then either the given transition or dontAnimate.
    builder
        .run { if (placeholder is Drawable) placeholder(placeholder) else if (placeholder is Int) placeholder(placeholder) else placeholder(null) }
        .apply {
            apply(requestOptions ?: getDefaultOption(radius))
        }
        .run { if (replace is Int) error(replace) else this }
        .run { transition?.let { this.transition(it) } ?: this.dontAnimate() }
        .into(view)
}

@Deprecated("使用[setImageAny]替代", ReplaceWith("使用[setImageAny]替代"))
fun ImageView?.setImageGlide(
    obj: Any?, replace: Any? = null, placeholder: Any? = null, radius: Int = GLIDE_LOAD_RADIUS_NORMAL,
    requestOptions: RequestOptions? = null, transition: DrawableTransitionOptions? = null
) {
    // A null ImageView is ignored silently; the view itself picks the Glide lifecycle scope.
    if (this == null) return
    Glide.with(this).startLoad(this, obj, replace, placeholder, radius, requestOptions, transition)
}

@Deprecated("使用[setImageAny]替代", ReplaceWith("使用[setImageAny]替代"))
fun Fragment?.setImageGlide(
    view: ImageView, obj: Any?, replace: Any? = null, placeholder: Any? = null, radius: Int = GLIDE_LOAD_RADIUS_NORMAL,
    requestOptions: RequestOptions? = null, transition: DrawableTransitionOptions? = null
) {
    // The Fragment, Activity and Context overloads differ only in the Glide.with scope they pass
    // to startLoad.
    if (this == null) return
    Glide.with(this).startLoad(view, obj, replace, placeholder, radius, requestOptions, transition)
}

@Deprecated("使用[setImageAny]替代", ReplaceWith("使用[setImageAny]替代"))
fun AppCompatActivity?.setImageGlide(
    view: ImageView, obj: Any?, replace: Any? = null, placeholder: Any? = null, radius: Int = GLIDE_LOAD_RADIUS_NORMAL,
    requestOptions: RequestOptions? = null, transition: DrawableTransitionOptions? = null
) {
    if (this == null) return
    Glide.with(this).startLoad(view, obj, replace, placeholder, radius, requestOptions, transition)
}

@Deprecated("使用[setImageAny]替代", ReplaceWith("使用[setImageAny]替代"))
fun Context?.setImageGlide(
    view: ImageView, obj: Any?, replace: Any? = null, placeholder: Any? = null, radius: Int = GLIDE_LOAD_RADIUS_NORMAL,
    requestOptions: RequestOptions? = null, transition: DrawableTransitionOptions? = null
) {
    if (this == null) return
    Glide.with(this).startLoad(view, obj, replace, placeholder, radius, requestOptions, transition)
}

/**
 * Returns the swatch for target, falling back to the VIBRANT swatch when the palette has none for
 * target; a null bitmap returns null without generating anything.
 */
suspend fun Bitmap?.getPaletteSwatch(target: PaletteTarget = PaletteTarget.MUTED): Palette.Swatch? {
    if (this == null) return null
    return suspendCancellableCoroutine { continuation ->
        try {
            // generate with a listener runs asynchronously, and the coroutine stays suspended
            // until the listener resumes it.
            Palette.from(this).generate { palette ->
                continuation.resume(palette?.getSwatchForTarget(target) ?: palette?.getSwatchForTarget(PaletteTarget.VIBRANT))
            }
        } catch (e: Throwable) {
            // Only exceptions thrown while starting generation land here; they resolve to null so
            // callers get "no swatch" instead of a crash.
            if (MvvmConf.isDebug) e.printStackTrace()
            continuation.resume(null)
        }
    }
}

suspend fun Bitmap?.getPalette(): Palette? {
    if (this == null) return null
    return suspendCancellableCoroutine { continuation ->
        try {
            // Resumes with the whole palette, so callers can pick any swatch themselves.
            Palette.from(this).generate { continuation.resume(it) }
        } catch (e: Throwable) {
            if (MvvmConf.isDebug) e.printStackTrace()
            continuation.resume(null)
        }
    }
}

suspend fun Bitmap?.getDominantSwatch(): Palette.Swatch? {
    if (this == null) return null
    return suspendCancellableCoroutine { continuation ->
        try {
            // The dominant swatch is the one covering the most pixels; it is null when the palette
            // has none.
            Palette.from(this).generate { continuation.resume(it?.dominantSwatch) }
        } catch (e: Throwable) {
            if (MvvmConf.isDebug) e.printStackTrace()
            continuation.resume(null)
        }
    }
}

suspend fun Bitmap?.getDominantColor(defaultColor: Int): Int {
    if (this == null) return defaultColor
    return suspendCancellableCoroutine { continuation ->
        try {
            // defaultColor is returned in every failure path: null bitmap, null palette, no
            // dominant swatch, or an exception.
            Palette.from(this).generate { continuation.resume(it?.getDominantColor(defaultColor) ?: defaultColor) }
        } catch (e: Throwable) {
            if (MvvmConf.isDebug) e.printStackTrace()
            continuation.resume(defaultColor)
        }
    }
}

/**
 * Downloads url through the Activity's Context overload; a null receiver, null url or failed load
 * all give a null bitmap, and so a null swatch.
 */
suspend fun Activity?.getPaletteSwatch(url: String?, target: PaletteTarget = PaletteTarget.MUTED): Palette.Swatch? {
    val bitmap = this?.downloadBitmapByGlide(url)?.result
    return bitmap.getPaletteSwatch(target)
}

suspend fun Fragment?.getPaletteSwatch(url: String?, target: PaletteTarget = PaletteTarget.MUTED): Palette.Swatch? {
    val bitmap = this?.downloadBitmapByGlide(url)?.result
    return bitmap.getPaletteSwatch(target)
}

/**
 * Same download-then-analyse chain as getPaletteSwatch, here for the dominant swatch.
 */
suspend fun Activity?.getDominantSwatch(url: String?): Palette.Swatch? {
    val bitmap = this?.downloadBitmapByGlide(url)?.result
    return bitmap.getDominantSwatch()
}

suspend fun Fragment?.getDominantSwatch(url: String?): Palette.Swatch? {
    val bitmap = this?.downloadBitmapByGlide(url)?.result
    return bitmap.getDominantSwatch()
}

/**
 * Falls back to defaultColor whenever the download yields no bitmap.
 */
suspend fun Activity?.getDominantColor(url: String?, defaultColor: Int): Int {
    val bitmap = this?.downloadBitmapByGlide(url)?.result
    return bitmap.getDominantColor(defaultColor)
}

suspend fun Fragment?.getDominantColor(url: String?, defaultColor: Int): Int {
    val bitmap = this?.downloadBitmapByGlide(url)?.result
    return bitmap.getDominantColor(defaultColor)
}

/** 鲁班 luban 压缩 图片 */

@WorkerThread
fun Context.compressByLuban(urls: List<String>): List<File> {
    // Luban.get() compresses synchronously and returns one output file per input, hence the
    // worker-thread requirement.
    return Luban.with(this).load(urls).get()
}

/**
 * Also compresses synchronously; first() throws if Luban returns no file for url.
 */
fun Context.compressByLuban(url: String): File {
    return Luban.with(this).load(url).get().first()
}

@WorkerThread
fun Context.compressFileByLuban(files: List<File>): List<File> {
    return Luban.with(this).load(files).get()
}

/** 压缩至不大于 [maxSize]（压缩不再变小时停止），[maxSize] 不大于 0 时只压缩一次 */
@WorkerThread
fun Context.compressFileByLuban(file: File, maxSize: Long = -1): File {
    // Worked example with maxSize 200 KB: a 900 KB file compresses to 400 KB, which is smaller, so
    // it recurses; 400 KB compresses to 210 KB and it recurses again; if the next pass still gives
    // 210 KB, that file is returned even though it is above the limit.
    return if (maxSize > 0) {
        val length = file.length()
        if (length > maxSize) {
            val compressed = Luban.with(this).load(file).get().first()
            if (compressed.length() < length) compressFileByLuban(compressed, maxSize) else compressed
        } else {
            // A file already at or under maxSize is returned unchanged, with no copy made.
            file
        }
    } else {
        // With maxSize 0 or less there is no size target, so exactly one compression pass runs.
        Luban.with(this).load(file).get().first()
    }
}

/**
 * 加载图片，load为null或空白字符串时清除ImageView上的请求
 */
inline fun ImageView.setImageAny(
    load: Any?,
    requestManagerBlock: (RequestBuilder<Drawable>) -> RequestBuilder<Drawable> = { it },
): ImageViewTarget<Drawable>? {
    // Glide.with(this) ties the request to the view's lifecycle scope, and return@run null exits
    // with no target whenever the request is cleared.
    return Glide.with(this).run {
        if (load == null) {
            clear(this@setImageAny)
            return@run null
        }
        // Each branch smart-casts load so that Glide's typed load overload is chosen, while other
        // types go through load(Any?).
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
        // The caller's block can change the builder before into(); the cast yields null if Glide
        // returns a target that is not an ImageViewTarget.
        requestManagerBlock(requestBuilder).into(this@setImageAny) as? ImageViewTarget<Drawable>
    }
}

/**
 * Same null and blank handling as setImageAny, with a circle crop added.
 */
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
        // The circle crop is applied before requestManagerBlock runs, so options set in the block
        // are added after it.
        requestManagerBlock(requestBuilder.apply(RequestOptions.bitmapTransform(CircleCrop())))
            .into(this@setImageCircleCrop) as? ImageViewTarget<Drawable>
    }
}

/**
 * roundingRadius goes straight to RoundedCorners, which reads it as pixels, so dp values need
 * converting first, e.g. with GLIDE_LOAD_RADIUS_RADIUS.
 */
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
        // As with the circle variant, the corner transform comes before the caller's block.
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
    // Composes the two lambdas: the first builds a typed request from this manager and the second
    // turns it into a target, e.g. asBitmap().load(url) then into(someTarget).
    return requestBuilderBlock.invoke(requestManagerBlock.invoke(this))
}
