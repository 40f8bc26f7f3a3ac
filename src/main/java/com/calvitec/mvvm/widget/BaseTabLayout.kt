/*
 * Lets a TabLayout be linked to a ViewPager2 in one call through TabLayoutMediator, with a caller
 * block that sets up each tab.
 */
package com.calvitec.mvvm.widget

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

open class BaseTabLayout : TabLayout {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    )

    fun attachViewPager2(
        viewPage2: ViewPager2,
        autoRefresh: Boolean = true,
        tabBlock: (Tab, Int) -> Unit = { tab, position -> },
    ) {
        // autoRefresh lets the mediator rebuild the tabs when the pager adapter's data changes;
        // the default block leaves new tabs blank.
        TabLayoutMediator(this, viewPage2, autoRefresh) { tab, position ->
            tabBlock(tab, position)
        }.attach()
    }

}
