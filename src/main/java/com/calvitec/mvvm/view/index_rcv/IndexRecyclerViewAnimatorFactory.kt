/*
 * Drives the index bar's show and hide animation by running a 500 ms value from 0 to 1 and pushing
 * it to the view as progress.
 */
package com.calvitec.mvvm.view.index_rcv

import android.animation.ValueAnimator

internal class IndexRecyclerViewAnimatorFactory(private val view: IndexRecyclerView) : () -> ValueAnimator {

    override fun invoke(): ValueAnimator {
        return ValueAnimator.ofFloat(0.0f, 1.0f).apply {
            duration = 500
            addUpdateListener {
                val value = it.animatedValue as Float
                // The bar state is read on every frame; while the bar is hidden the progress runs
                // in reverse, from 1 down to 0.
                view.setAnimatorProgress(if (!view.isIndexBarShowing()) 1F - value else value)
            }
        }
    }
}
