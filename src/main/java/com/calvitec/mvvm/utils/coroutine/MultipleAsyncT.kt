/*
 * Wraps a suspending block as a class instance of the same function type.
 */
package com.calvitec.mvvm.utils.coroutine

import kotlinx.coroutines.CoroutineScope

internal class MultipleAsyncT(
    private val block: suspend (CoroutineScope) -> Any?
) : suspend (CoroutineScope) -> Any? {
    /**
     * Each call passes the scope straight to the block and returns its result.
     */
    override suspend operator fun invoke(scope: CoroutineScope) = block(scope)
}
