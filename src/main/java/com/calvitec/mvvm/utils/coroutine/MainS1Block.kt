/*
 * A suspending function of a coroutine scope. It prints 1 and 2 one second apart, then returns
 * whatever switchToThread gives back for a second timed block.
 */
package com.calvitec.mvvm.utils.coroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class MainS1Block : suspend (CoroutineScope) -> Int {
    override suspend operator fun invoke(scope: CoroutineScope): Int {
        println("1")
        delay(1000)
        println("2")
        return switchToThread {
            println("3")
            delay(1000)
            println("4")
            // This is the block's last expression, so 110 is the value it hands back.
            110
        }
    }
}
