/*
 * Runs a demo chain of three workers with String input and Int output, first synchronously and
 * then with a callback. Each worker reads the chain's input and the previous output and hands both
 * to getNextOutput, so values pass from worker to worker. The first worker's synchronous onWork
 * calls getNextOutput with no arguments. The interface defaults then fill in the same input and
 * output the others pass explicitly.
 */
package com.calvitec.mvvm.utils

/**
 * 用下面的执行流程来测试本库
 */
fun main(args: Array<String>) {
    val test = ProductObj<String, Int>()

    test.addWorker(object : IWorker<String, Int> {
        override fun onWork(chain: IWorker.Chain<String, Int>): Int? {
            return chain.getNextOutput()
        }

        override fun onWork(
            chain: IWorker.Chain<String, Int>,
            listener: (Int?) -> Unit,
        ) {
            val input = chain.getInput()
            val lastOutput = chain.getOutput()
            // Unlike the later workers, this one computes the next output synchronously and
            // invokes the listener itself.
            listener.invoke(chain.getNextOutput(input, lastOutput))
        }

    })
    test.addWorker(object : IWorker<String, Int> {
        override fun onWork(chain: IWorker.Chain<String, Int>): Int? {
            val input = chain.getInput()
            val lastOutput = chain.getOutput()
            return chain.getNextOutput(input, lastOutput)
        }

        override fun onWork(
            chain: IWorker.Chain<String, Int>,
            listener: (Int?) -> Unit,
        ) {
            val input = chain.getInput()
            val lastOutput = chain.getOutput()
            // The listener is passed on to the chain instead of being called here.
            chain.getNextOutput(input, lastOutput, listener)
        }
    })
    test.addWorker(object : IWorker<String, Int> {
        override fun onWork(chain: IWorker.Chain<String, Int>): Int? {
            val input = chain.getInput()
            val lastOutput = chain.getOutput()
            return chain.getNextOutput(input, lastOutput)
        }

        override fun onWork(
            chain: IWorker.Chain<String, Int>,
            listener: (Int?) -> Unit,
        ) {
            val input = chain.getInput()
            val lastOutput = chain.getOutput()
            chain.getNextOutput(input, lastOutput, listener)
        }
    })

    //方式一：同步等待结果
    val v1 = test.startAwait("1", 555)//同步阻塞，耗时

    //方式二：提交子线程执行，回调形式
    test.startAsync("1", 666) {
    }
}
