/*
 * Defines a Throwable subclass that carries only an optional message.
 */
package com.calvitec.mvvm.base.livedata

class NullResultException(msg: String?) : Throwable(msg)
