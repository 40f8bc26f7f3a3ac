package com.calvitec.mvvm.utils.coroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * A scope of its own: a failing child does not cancel the others, and cancel() ends them all.
 */
fun createCoroutine(context: CoroutineContext = Dispatchers.Main): CoroutineScope =
    CoroutineScope(SupervisorJob() + context)

/** Runs [block] on the IO threads. */
fun CoroutineScope.launchOnThread(block: suspend CoroutineScope.() -> Unit): Job =
    launch(Dispatchers.IO, block = block)

/** Runs [block] on the main thread. */
fun CoroutineScope.launchOnUi(block: suspend CoroutineScope.() -> Unit): Job =
    launch(Dispatchers.Main, block = block)

/** Continues [block] on the main thread and hands back its result. */
suspend fun <T> switchToUi(block: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.Main, block)

/** Continues [block] on the IO threads and hands back its result. */
suspend fun <T> switchToThread(block: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.IO, block)
