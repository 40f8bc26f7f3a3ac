/*
 * Passes one input through a list of workers in order. Each chain node keeps its position, and
 * getNextOutput hands a new node one step further on to the worker at that position, so each
 * worker decides whether the chain goes on.
 */
package com.calvitec.mvvm.utils

/**
 * Description: 异步请求调用栈实现
 */
class RealWorkerChain<INPUT, OUTPUT>(
    private val input: INPUT,
    private val output: OUTPUT?,
    private val index: Int,
    private val workers: List<IWorker<INPUT, OUTPUT>>
) : IWorker.Chain<INPUT, OUTPUT> {

    override fun getIndex(): Int {
        return index
    }

    override fun getInput(): INPUT {
        return input
    }

    override fun getOutput(): OUTPUT? {
        return output
    }

    override fun getNextOutput(input: INPUT, output: OUTPUT?): OUTPUT? {
        // Once past the last worker, the given output is the chain's result, so an empty worker
        // list returns it at once.
        return if (index >= workers.size) {
            output
        } else {
            val next = RealWorkerChain(input, output, index + 1, workers)
            workers[index].onWork(next)
        }
    }

    override fun getNextOutput(input: INPUT, output: OUTPUT?, listener: (OUTPUT?) -> Unit) {
        if (index >= workers.size) {
            listener.invoke(output)
        } else {
            val next = RealWorkerChain(
                input, output, index + 1,
                workers
            )
            workers[index].onWork(next, listener)
        }
    }
}
