/*
 * These are the deprecated ViewPager counterparts of the ViewPager2 helpers. Each builds a
 * FragmentStatePagerAdapter from a page count or a list, with a callback creating each page's
 * Fragment. It always assigns the adapter to the pager, replacing any existing one, and returns
 * it. Two overloads take a FragmentActivity, which defaults to getFragmentActivity() on the pager,
 * and use its supportFragmentManager. The other two take a FragmentManager directly.
 */
package com.calvitec.mvvm.utils.view_page

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.calvitec.mvvm.utils.activity.getFragmentActivity

@Deprecated("使用ViewPager2替代")
fun ViewPager.simplePagerAdapter(
    itemCount: Int,
    fm: FragmentActivity? = getFragmentActivity(),
    onCreateItem: (position: Int) -> Fragment
): FragmentStatePagerAdapter {
    // A null activity, including when the default lookup yields none, throws before any adapter is
    // created.
    if (fm == null) {
        throw IllegalArgumentException("FragmentManager is null")
    }
    val baseAdapter = object : FragmentStatePagerAdapter(
        fm.supportFragmentManager,
        FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
    ) {
        override fun getCount(): Int {
            return itemCount
        }

        override fun getItem(position: Int): Fragment {
            return onCreateItem(position)
        }
    }
    this.adapter = baseAdapter
    return baseAdapter
}

@Deprecated("使用ViewPager2替代")
fun <T> ViewPager.simplePagerAdapter(
    datas: List<T>,
    fm: FragmentActivity? = getFragmentActivity(),
    onCreateItem: (position: Int, item: T) -> Fragment
): FragmentStatePagerAdapter {
    if (fm == null) {
        throw IllegalArgumentException("FragmentManager is null")
    }
    val baseAdapter = object : FragmentStatePagerAdapter(
        fm.supportFragmentManager,
        FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
    ) {
        override fun getCount(): Int {
            // The size is read on every call, so the pager sees a changed list after
            // notifyDataSetChanged.
            return datas.size
        }

        override fun getItem(position: Int): Fragment {
            return onCreateItem(position, datas[position])
        }
    }
    this.adapter = baseAdapter
    return baseAdapter
}

/**
 * This works like the list overload above but takes the FragmentManager directly, for example
 * childFragmentManager when the pager sits inside a fragment. Here datas comes before fm, while
 * the count overload below takes fm first.
 */
@Deprecated("使用ViewPager2替代")
fun <T> ViewPager.simplePagerAdapter(
    datas: List<T>,
    fm: FragmentManager,
    onCreateItem: (position: Int, item: T) -> Fragment
): FragmentStatePagerAdapter {
    val baseAdapter = object : FragmentStatePagerAdapter(
        fm,
        FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
    ) {
        override fun getCount(): Int {
            return datas.size
        }

        override fun getItem(position: Int): Fragment {
            return onCreateItem(position, datas[position])
        }
    }
    this.adapter = baseAdapter
    return baseAdapter
}

@Deprecated("使用ViewPager2替代")
fun ViewPager.simplePagerAdapter(
    fm: FragmentManager,
    itemCount: Int,
    onCreateItem: (position: Int) -> Fragment
): FragmentStatePagerAdapter {
    val baseAdapter = object : FragmentStatePagerAdapter(
        fm,
        FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
    ) {
        override fun getCount(): Int {
            return itemCount
        }

        override fun getItem(position: Int): Fragment {
            return onCreateItem(position)
        }
    }
    this.adapter = baseAdapter
    return baseAdapter
}
