/*
 * Stand-in for LitePal's LitePalDB (LitePal is not served by any package registry here): the name,
 * version and table classes of one database, as the project calls it.
 */
package org.litepal

class LitePalDB(val dbName: String, val version: Int) {

    private val classNames = mutableListOf<String>()

    fun addClassName(className: String) {
        if (className !in classNames) classNames.add(className)
    }

    fun getClassNames(): List<String> = classNames
}
