package com.calvitec.delegate

/**
 * A lazy value without synchronisation, for objects that are only touched from the main thread.
 */
fun <T> unsafeLazy(initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, initializer)
