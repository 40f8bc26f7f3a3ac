package com.calvitec.mvvm.utils

/**
 * Defines one step of a chain. onWork returns the step's output either directly or through a
 * listener. Chain exposes the index, the input, the previous output and getNextOutput.
 */
interface IWorker<INPUT, OUTPUT> {
    fun onWork(chain: Chain<INPUT, OUTPUT>): OUTPUT?//子线程回调
    fun onWork(chain: Chain<INPUT, OUTPUT>, listener: (OUTPUT?) -> Unit)//回调
    /**
     * The defaults are read from the same chain, so calling getNextOutput() passes the current
     * input and output unchanged.
     */
    interface Chain<INPUT, OUTPUT> {
        fun getIndex(): Int

        //输入
        fun getInput(): INPUT

        //输出
        fun getOutput(): OUTPUT?

        fun getNextOutput(
            input: INPUT = getInput(),
            output: OUTPUT? = getOutput(),
        ): OUTPUT?

        fun getNextOutput(
            input: INPUT = getInput(),
            output: OUTPUT? = getOutput(),
            listener: (OUTPUT?) -> Unit
        )
    }
}
