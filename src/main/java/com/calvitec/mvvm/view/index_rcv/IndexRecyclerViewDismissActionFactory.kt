/*
 * Builds, on each call, a Runnable that hides the given view's index bar when run.
 */
package com.calvitec.mvvm.view.index_rcv

internal class IndexRecyclerViewDismissActionFactory(private val view: IndexRecyclerView) : () -> Runnable {

    override fun invoke(): Runnable {
        return Runnable {
            view.hideIndexBar()
        }
    }
}
