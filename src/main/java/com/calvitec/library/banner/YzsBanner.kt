/*
 * Declares the public contract for a paged banner built on ViewPager2. Calling
 * YzsBanner<T>(viewGroup) returns the ybanner implementation. Each item supplies its image source
 * through BannerData. Page loading, clicks and selection are reported through a Listener whose
 * default load puts getBannerUrl() into the page with Glide when the page view is an ImageView.
 */
package com.calvitec.library.banner

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.LayoutRes
import androidx.lifecycle.LifecycleOwner
import androidx.viewpager2.widget.ViewPager2
import com.calvitec.library.banner.impl.ybanner.YzsYbannerImpl
import com.calvitec.mvvm.utils.glide.setImageGlide

interface YzsBanner<T : YzsBanner.BannerData> {

    companion object {
        /**
         * The operator invoke makes the interface callable like a constructor, so callers never
         * name the implementing class.
         */
        operator fun <T : BannerData> invoke(viewGroup: ViewGroup): YzsBanner<T> {
            return YzsYbannerImpl(viewGroup)
        }
    }

    interface BannerData {
        fun getBannerUrl(): Any
        fun getBannerTitle(): String? = null
    }

    interface Listener<T : BannerData> {
        fun onLoadBanner(bannerItemView: View, bannerData: T, position: Int) {
            // Custom page layouts are not ImageViews, so they show nothing unless onLoadBanner is
            // overridden.
            if (bannerItemView is ImageView) {
                bannerItemView.setImageGlide(bannerData.getBannerUrl())
            }
        }

        fun onBannerClick(bannerItemView: View, bannerData: T, position: Int) {}

        fun onBannerSelected(bannerData: T, position: Int) {}
    }

    /**
     * Keeps every default: images load, and clicks and selection are ignored.
     */
    class DefaultListener<T : BannerData> : Listener<T>

    fun setListener(listener: Listener<T>)

    fun setItemMargin(margin: Int)

    fun setPagerMargin(margin: Int)

    /**
     * A null layoutId gives full-size ImageView pages. Infinite scroll is on unless turned off
     * here.
     */
    fun setDatas(datas: List<T>, @LayoutRes layoutId: Int? = null, isCanInfiniteScroll: Boolean = true)

    fun getDatas(): List<T>?

    fun getViewPager2(): ViewPager2

    fun setCanAutoScroll(enable: Boolean)

    fun setAutoScrollDuration(duration: Int)

    fun setAutoScrollInterval(time: Long)

    fun startAutoScroll()

    fun stopAutoScroll()

    fun setPageTransformer(transformer: ViewPager2.PageTransformer?)

    fun canOnlyClickCurrentItem(onlyClick: Boolean)

    fun setLifecycle(lifecycleOwner: LifecycleOwner?)
}
