/*
 * Supplies a new ArgbEvaluator on each call, for blending packed ARGB colors.
 */
package com.calvitec.mvvm.view.index_rcv

import android.animation.ArgbEvaluator

internal object IndexRecyclerViewArgbEvaluatorFactory : () -> ArgbEvaluator {

    override fun invoke(): ArgbEvaluator {
        return ArgbEvaluator()
    }
}
