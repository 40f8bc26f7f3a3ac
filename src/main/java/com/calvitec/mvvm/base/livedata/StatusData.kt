package com.calvitec.mvvm.base.livedata

class StatusData<T> {

    var status: Int = Running
        private set

    var data: T? = null
        private set

    var code: Int? = null
        private set

    var message: String? = null
        private set

    fun setValue(status: Int, data: T?, code: Int?, message: String?) {
        this.status = status
        this.data = data
        this.code = code
        this.message = message
    }

    fun success(data: T?, code: Int? = null, message: String? = null) {
        setValue(Success, data, code ?: this.code, message ?: this.message)
    }

    fun running(data: T? = null, code: Int? = null, message: String? = null) {
        setValue(Running, data ?: this.data, code ?: this.code, message ?: this.message)
    }

    fun error(message: String?, data: T? = null, code: Int? = null) {
        setValue(Error, data ?: this.data, code ?: this.code, message)
    }


    companion object {
        const val Running = 1
        const val Success = 2
        const val Error = 3
    }
}
