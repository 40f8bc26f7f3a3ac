/*
 * A suspending function of a coroutine scope that prints 5 and 6 one second apart and always
 * returns 100.
 */
package com.calvitec.mvvm.utils.coroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class MainS2Block : suspend (CoroutineScope) -> Int {
    override suspend operator fun invoke(scope: CoroutineScope): Int {
        println("5")
        delay(1000)
        println("6")
        // The caller gets this Int only after the delay has finished.
        return 100
    }
}
