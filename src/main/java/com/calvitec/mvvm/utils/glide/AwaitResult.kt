package com.calvitec.mvvm.utils.glide

/**
 * What an awaited load gives back: the [result], or the [throwable] that stopped it.
 */
data class AwaitResult<T>(val result: T, val throwable: Throwable?)
