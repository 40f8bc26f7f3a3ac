/*
 * Wraps a suspending block behind a class of the same function type, adding no behaviour of its
 * own.
 */
package com.calvitec.mvvm.utils.coroutine

import kotlinx.coroutines.CoroutineScope

internal class MultipleAsyncT1(
    private val block: suspend (CoroutineScope) -> Any?
) : suspend (CoroutineScope) -> Any? {
    /**
     * Forwards the scope and returns the block's result, which may be null.
     */
    override suspend operator fun invoke(scope: CoroutineScope) = block(scope)
}
