/*
 * Funnels both outcomes of a Glide request into one lambda, which receives either the loaded
 * resource or the load exception, so that callers handle success and failure in one place.
 */
package com.calvitec.mvvm.utils.glide

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class SimpleGlideLoadListener<TranscodeType : Any?>(
    private val onResourceReady: (resource: Any?, GlideException?) -> Unit,
) : RequestListener<TranscodeType> {
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<TranscodeType>?,
        isFirstResource: Boolean,
    ): Boolean {
        // On failure the resource argument is null, and Glide may pass a null exception.
        onResourceReady.invoke(null, e)
        // Returning false leaves the event unconsumed, so Glide still goes on to update the target
        // itself.
        return false
    }

    override fun onResourceReady(
        resource: TranscodeType,
        model: Any?,
        target: Target<TranscodeType>?,
        dataSource: DataSource?,
        isFirstResource: Boolean,
    ): Boolean {
        // On success the exception argument is always null.
        onResourceReady.invoke(resource, null)
        return false
    }
}
