package com.calvitec.mvvm.utils.coroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Prints 2, suspends for one second, then prints another line and returns Unit.
 */
internal class Test2S2Block : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        println("2")
        delay(1000)
        println("")
    }
}
