/*
 * A suspending function of a coroutine scope that prints 1 and then waits one second before
 * printing a second line.
 */
package com.calvitec.mvvm.utils.coroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class Test2S1Block : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        println("1")
        delay(1000)
        println("")
    }
}
