package com.calvitec.mvvm

object LibraryConf {
    /**
     * 本库是否使用多国语言
     * 如果你的项目需要使用多国语言，请将此处置为 true
     */
    var enableMultiLanguages: Boolean = false

    /**
     * 本库是否使用logger打印
     * true - 使用第三方开源logger库
     * false - 使用android原生Log
     */
    var enableLoggerLibrary: Boolean = false
}
