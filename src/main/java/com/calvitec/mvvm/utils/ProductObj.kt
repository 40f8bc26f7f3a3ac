/*
 * Holds an ordered list of IWorker stages and starts a RealWorkerChain over it at index 0 with the
 * given input and default output. startAwait returns that result, and startAsync hands it to a
 * listener.
 */
package com.calvitec.mvvm.utils

/**
 * 工具链对象，用于串行联系一些列的工作
 */
class ProductObj<INPUT, OUTPUT> {
    private val workers = mutableListOf<IWorker<INPUT, OUTPUT>>()

    /**
     * This is the live mutable list behind a read-only type, so later add or remove calls show
     * through it.
     */
    fun getWorks(): List<IWorker<INPUT, OUTPUT>> = workers

    /**
     * 添加工作者
     */
    fun addWorker(worker: IWorker<INPUT, OUTPUT>) {
        // Duplicates, judged by equals, are skipped, so each worker appears at most once.
        if (!workers.contains(worker)) {
            workers.add(worker)
        }
    }

    /**
     * 删除工作者
     */
    fun removeWorker(worker: IWorker<INPUT, OUTPUT>) {
        workers.remove(worker)
    }

    /**
     * 清空所有的工作者
     */
    fun clearWorkers() {
        workers.clear()
    }

    fun startAwait(input: INPUT, defaultOutput: OUTPUT? = null): OUTPUT? {
        return RealWorkerChain(input, defaultOutput, 0, workers).getNextOutput(input, defaultOutput)
    }

    fun startAsync(input: INPUT, defaultOutput: OUTPUT? = null, listener: (OUTPUT?) -> Unit) {
        RealWorkerChain(input, defaultOutput, 0, workers).getNextOutput(input, defaultOutput, listener)
    }
}
