/*
 * Inherits MvvmModel's call cancellation and coroutine scope unchanged, adding nothing.
 */
package com.calvitec.mvvm.base

open class MvvmRepository : MvvmModel() {
}
