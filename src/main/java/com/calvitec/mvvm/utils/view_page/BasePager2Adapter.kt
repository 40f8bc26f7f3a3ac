/*
 * Builds a FragmentStateAdapter for a ViewPager2 from either a fixed page count or a list, and a
 * callback creates each page's Fragment. The two FragmentManager/Lifecycle overloads do the work.
 * The activity overloads pass supportFragmentManager and the activity lifecycle, and the fragment
 * overloads pass childFragmentManager and the fragment lifecycle. The adapter is installed only if
 * the pager has none yet, and it is returned either way.
 */
package com.calvitec.mvvm.utils.view_page

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

fun ViewPager2.simplePagerAdapter(
    fm: FragmentManager,
    lifecycle: Lifecycle,
    itemCount: Int,
    onCreateItem: (position: Int) -> Fragment
): FragmentStateAdapter {
    val baseAdapter = object : FragmentStateAdapter(fm, lifecycle) {
        override fun getItemCount(): Int {
            return itemCount
        }

        override fun createFragment(position: Int): Fragment {
            return onCreateItem(position)
        }
    }
    // An existing adapter is left in place, and the returned adapter is then not attached, so the
    // caller must set it.
    if (this.adapter == null) {
        this.adapter = baseAdapter
    }
    return baseAdapter
}

fun <T> ViewPager2.simplePagerAdapter(
    fm: FragmentManager,
    lifecycle: Lifecycle,
    datas: List<T>,
    onCreateItem: (position: Int, item: T) -> Fragment
): FragmentStateAdapter {
    val baseAdapter = object : FragmentStateAdapter(fm, lifecycle) {
        override fun getItemCount(): Int {
            // The size is read on every call, so changes to a mutable list show up once the
            // adapter is notified. The Int overload keeps the count it was given.
            return datas.size
        }

        override fun createFragment(position: Int): Fragment {
            // position comes from the adapter in the range 0 until datas.size. A list shrunk
            // without notifying the adapter can make this index throw IndexOutOfBoundsException.
            return onCreateItem(position, datas[position])
        }
    }
    if (this.adapter == null) {
        this.adapter = baseAdapter
    }
    return baseAdapter
}

fun ViewPager2.simplePagerAdapter(
    activity: AppCompatActivity,
    itemCount: Int,
    onCreateItem: (position: Int) -> Fragment
): FragmentStateAdapter {
    return simplePagerAdapter(
        activity.supportFragmentManager,
        activity.lifecycle,
        itemCount,
        onCreateItem
    )
}

fun ViewPager2.simplePagerAdapter(
    fragment: Fragment,
    itemCount: Int,
    onCreateItem: (position: Int) -> Fragment
): FragmentStateAdapter {
    return simplePagerAdapter(
        fragment.childFragmentManager,
        fragment.lifecycle,
        itemCount,
        onCreateItem
    )
}

fun <T> ViewPager2.simplePagerAdapter(
    activity: AppCompatActivity,
    datas: List<T>,
    onCreateItem: (position: Int, item: T) -> Fragment
): FragmentStateAdapter {
    return simplePagerAdapter(
        activity.supportFragmentManager,
        activity.lifecycle,
        datas,
        onCreateItem
    )
}

fun <T> ViewPager2.simplePagerAdapter(
    fragment: Fragment,
    datas: List<T>,
    onCreateItem: (position: Int, item: T) -> Fragment
): FragmentStateAdapter {
    return simplePagerAdapter(
        fragment.childFragmentManager,
        fragment.lifecycle,
        datas,
        onCreateItem
    )
}
