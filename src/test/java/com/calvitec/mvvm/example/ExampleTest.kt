/*
 * Starts ExampleActivity with Robolectric and checks the wiring. The application is the library's
 * app, the activity is the last entry in activityList, and the view model's names reach both the
 * adapter and the first row.
 */
package com.calvitec.mvvm.example

import androidx.recyclerview.widget.RecyclerView
import com.calvitec.mvvm.activityList
import com.calvitec.mvvm.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ExampleTest {

    @Test
    fun exampleAppShowsTheViewModelsList() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        // Idling the main looper lets the view model's result post to the LiveData and reach the
        // adapter.
        ShadowLooper.idleMainLooper()
        assertSame(activity.application, app)
        assertEquals(activity, activityList.last())
        val list = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as RecyclerView
        // RecyclerView only creates view holders during layout, so without measure and layout
        // findViewHolderForAdapterPosition would find nothing.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        assertEquals(listOf("Ada", "Grace", "Linus"), activity.adapter.currentList)
        val first = list.findViewHolderForAdapterPosition(0) as NameHolder
        assertEquals("Ada", first.mBinding.root.text)
    }
}
