/*
 * Joins the elements of a nullable list or array into one string, mapping each with transform and
 * placing split only between neighbours, so listOf(1, 2, 3) gives "1,2,3"; null or empty input
 * gives an empty string.
 */
package com.calvitec.mvvm.utils.string

fun <T> List<T>?.toStr(split: String = ",", transform: (T) -> String = { it.toString() }): String {
    this ?: return ""
    val sb = StringBuilder()
    val count = size
    forEachIndexed { index, it ->
        sb.append(transform(it))
        if (index + 1 != count) {
            sb.append(split)
        }
    }
    return sb.toString()
}


fun <T> Array<T>?.toStr(split: String = ",", transform: (T) -> String = { it.toString() }): String {
    this ?: return ""
    val sb = StringBuilder()
    val count = size
    forEachIndexed { index, it ->
        sb.append(transform(it))
        if (index + 1 != count) {
            sb.append(split)
        }
    }
    return sb.toString()
}
