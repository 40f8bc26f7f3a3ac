/*
 * Stand-in for LitePal's LitePalSupport (LitePal is not served by any package registry here): the
 * row id that a table class carries, as the project calls it.
 */
package org.litepal.crud

open class LitePalSupport {

    protected var baseObjId: Long = 0
        private set

    protected fun assignBaseObjId(baseObjId: Long) {
        this.baseObjId = baseObjId
    }
}
