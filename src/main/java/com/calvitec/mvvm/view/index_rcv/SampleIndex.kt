/*
 * An Index whose subclasses report how many adapter items belong to it.
 */
package com.calvitec.mvvm.view.index_rcv

abstract class SampleIndex(index: String) : Index(index) {

    abstract fun getDataCount(): Int
}
